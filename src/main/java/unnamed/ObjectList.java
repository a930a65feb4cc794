/*
 * Array-backed list whose first count slots hold the elements. Slots past count are set to null on
 * removal and clear, so dropped objects are not kept reachable. Storage grows by the increment, or
 * straight to the needed size when that is larger. Index checks throw
 * ArrayIndexOutOfBoundsException, and lookups compare with equals. The copy methods fill a
 * caller-supplied array.
 */
package unnamed;

/**
 * Growable list of objects (the tree's own Vector).
 */
public final class ObjectList {
    private Object[] items;
    private int count;
    private int increment;

    public ObjectList() {
        this(10, 10);
    }

    public ObjectList(int initialCapacity) {
        this(initialCapacity, 10);
    }

    public ObjectList(int initialCapacity, int increment) {
        // A capacity of zero or less becomes one slot, and an increment of zero or less becomes
        // 10, so growth always adds room.
        items = new Object[initialCapacity > 0 ? initialCapacity : 1];
        this.increment = increment > 0 ? increment : 10;
    }

    private final void ensure(int needed) {
        if (needed > items.length) {
            int size = items.length + increment;
            // Example: with 10 slots, an increment of 10 and 11 needed, the new array has 20
            // slots.
            Object[] grown = new Object[size < needed ? needed : size];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
    }

    public final int size() {
        return count;
    }

    public final void add(Object item) {
        ensure(count + 1);
        items[count++] = item;
    }

    public final void insert(int index, Object item) {
        if (index < 0 || index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        ensure(count + 1);
        // Shifts the tail one slot right; inserting at index count appends.
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = item;
        count++;
    }

    public final Object get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public final Object last() {
        return count == 0 ? null : items[count - 1];
    }

    public final void set(int index, Object item) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        items[index] = item;
    }

    // Removes the element at index and returns it
    public final Object removeAt(int index) {
        // get does the bounds check before the range is removed.
        Object item = get(index);
        removeRange(index, index + 1);
        return item;
    }

    public final Object remove(int index) {
        return removeAt(index);
    }

    public final boolean remove(Object item) {
        int index = indexOf(item);
        if (index < 0) {
            return false;
        }
        removeRange(index, index + 1);
        return true;
    }

    public final void removeRange(int from, int to) {
        if (from < 0 || to > count || from > to) {
            throw new ArrayIndexOutOfBoundsException(from);
        }
        System.arraycopy(items, to, items, from, count - to);
        // Example: with count 5, removing from 1 to 3 moves elements 3 and 4 down to slots 1 and
        // 2, nulls slots 3 and 4, and leaves count 3.
        for (int i = count - (to - from); i < count; i++) {
            items[i] = null;
        }
        count -= to - from;
    }

    public final int indexOf(Object item) {
        for (int i = 0; i < count; i++) {
            // Matches by equals, not identity; a null item matches the first null slot.
            if (item == null ? items[i] == null : item.equals(items[i])) {
                return i;
            }
        }
        return -1;
    }

    public final boolean contains(Object item) {
        return indexOf(item) >= 0;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public final void release() {
        clear();
        // Unlike clear, this also shrinks the storage back to one slot.
        items = new Object[1];
    }

    public final Object[] toArray(Object[] target) {
        // The target needs at least size() slots or arraycopy throws; slots past size() are left
        // as they were.
        System.arraycopy(items, 0, target, 0, count);
        return target;
    }

    public final void copyInto(Object[] target) {
        toArray(target);
    }

    public final void copyTo(Object[] target) {
        toArray(target);
    }
}
