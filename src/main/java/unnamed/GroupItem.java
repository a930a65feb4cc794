package unnamed;

/**
 * A card title tab of the deck template (&lt;cardtitle&gt;); its name is the card it links to.
 */
public final class GroupItem {
    private String name;

    /**
     * The card title's href is stored as its name.
     */
    public final void setName(String href) {
        this.name = href;
    }

    public final String getName() {
        return name;
    }
}
