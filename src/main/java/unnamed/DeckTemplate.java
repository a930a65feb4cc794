package unnamed;

/**
 * The deck template's decorations: the card title tabs (GroupItem, in tab order) and the rolling texts.
 */
public final class DeckTemplate {
    /**
     * These are initial capacities only; both lists grow.
     */
    private ObjectList titles = new ObjectList(5);
    private ObjectList rolls = new ObjectList(2);

    public final ObjectList getTitles() {
        return titles;
    }

    /** Puts the title at its index, or last when the index is -1 or past the end. */
    public final void addTitle(GroupItem title, int index) {
        // An index equal to size() also appends, the same as inserting at the end.
        if (index < 0 || index > titles.size()) {
            titles.add(title);
        } else {
            titles.insert(index, title);
        }
    }

    public final void addRoll(RollItem roll) {
        rolls.add(roll);
    }

    public final void clear() {
        titles.clear();
        rolls.clear();
    }
}
