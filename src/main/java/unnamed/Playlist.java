/*
 * Holds a named playlist whose children are BaseElements kept in the inherited data list. addChild
 * links both ways: it adds the child here and adds this playlist to the child's own data list. A
 * capacity of -1 means no limit; otherwise the oldest child is dropped to make room. serialize
 * writes the id, name, capacity, visible flag, child count and each child's index. deserialize
 * reads the same fields back in that order but keeps only the index array, so the caller must
 * resolve the indices through getIndices and put the children back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Playlist extends DataHolder {
    private int id;
    private String name;
    /**
     * -1 means unlimited; apart from this initial value, only deserialize changes it.
     */
    private int capacity = -1;
    private boolean visible = true;
    private int[] indices;
    private static byte DEFAULT_DEPTH = (byte)5;

    public Playlist() {
    }

    public Playlist(String name, int id, boolean visible) {
        this.id = id;
        this.name = name;
        this.visible = visible;
    }

    /**
     * Children are compared by identity, so adding the same child twice is ignored. For example,
     * with capacity 3 and three children, a fourth one first removes index 0 and tells it to drop
     * this playlist, then appends the new child, leaving three.
     */
    public final void addChild(BaseElement child) {
        if (super.data == null) {
            super.data = new ObjectList();
        }

        boolean found = false;

        for(int i = 0; i < super.data.size(); ++i) {
            if (super.data.get(i) == child) {
                found = true;
                break;
            }
        }

        if (!found) {
            // when the limit is reached the oldest child is dropped
            if (this.capacity != -1 && super.data.size() >= this.capacity) {
                BaseElement oldest;
                (oldest = (BaseElement)super.data.removeAt(0)).removeDocument(this);
            }

            super.data.add(child);
            DataHolder holder = child;
            if (holder.data == null) {
                holder.data = new ObjectList();
            }

            boolean linked = false;

            // The back-link is added only once, so repeated adds never list this playlist twice in
            // the child.
            for(int i = 0; i < holder.data.size(); ++i) {
                if (holder.data.get(i) == this) {
                    linked = true;
                    break;
                }
            }

            if (!linked) {
                holder.data.add(this);
            }

        }
    }

    public final BaseElement getChild(int position) {
        return super.data != null && position < super.data.size() && position >= 0 ? (BaseElement)super.data.get(position) : null;
    }

    /**
     * Removes the child from this list only; this playlist stays in the child's own data list.
     */
    public final void removeChild(BaseElement child) {
        if (child == null) {
            throw new NullPointerException("file is null");
        } else {
            if (super.data != null) {
                super.data.remove(child);
            }

        }
    }

    /**
     * Child entries are written as their index field, which deserialize reads back into the
     * indices array. An IOException yields null, and the writer is closed in either case.
     */
    public final byte[] serialize() {
        ByteWriter writer = new ByteWriter();

        try {
            writer.writeInt(this.id);
            writer.writeUTF(this.name);
            writer.writeInt(this.capacity);
            writer.writeBoolean(this.visible);
            int count = super.data == null ? 0 : super.data.size();
            writer.writeInt(count);

            for(int i = 0; i < count; ++i) {
                writer.writeInt(((BaseElement)super.data.get(i)).index);
            }

            return writer.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            writer.close();
        }
    }

    public final void deserialize(DataInputStream stream) {
        try {
            this.id = stream.readInt();
            this.name = stream.readUTF();
            this.capacity = stream.readInt();
            this.visible = stream.readBoolean();
            int count;
            // With a count of 0 or less, the previous data list and indices are kept.
            if ((count = stream.readInt()) > 0) {
                super.data = new ObjectList(count);
                this.indices = new int[count];

                for(int i = 0; i < count; ++i) {
                    this.indices[i] = stream.readInt();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

    }

    /**
     * Drops the children and the name but keeps the id, capacity, visible flag and indices.
     */
    public final void clear() {
        if (super.data != null) {
            super.data.clear();
            super.data = null;
        }

        this.name = null;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Returns null, not an empty array, when there are no children.
     */
    public final BaseElement[] getChildren() {
        if (super.data != null && super.data.size() != 0) {
            BaseElement[] children = new BaseElement[super.data.size()];
            super.data.copyTo(children);
            return children;
        } else {
            return null;
        }
    }

    public final int getId() {
        return this.id;
    }

    public final int[] getIndices() {
        return this.indices;
    }

    public final void setIndices(int[] indices) {
        this.indices = indices;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getChildCount() {
        return super.data == null ? 0 : super.data.size();
    }

    public final int indexOfChild(BaseElement child) {
        return super.data != null ? super.data.indexOf(child) : -1;
    }

    public final void setChild(int position, BaseElement child) {
        if (super.data == null) {
            super.data = new ObjectList();
        }

        super.data.set(position, child);
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final boolean containsChild(BaseElement child) {
        return this.indexOfChild(child) != -1;
    }

    /**
     * A playlist counts as local when its id equals Controller.TYPE_LOCAL.
     */
    public final boolean isLocal() {
        return this.id == Controller.TYPE_LOCAL;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
