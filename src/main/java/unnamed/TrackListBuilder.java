/*
 * Turns a track's source names into menu items that all carry the same item code, then marks them
 * as sub-menu items through MenuLabels.
 */
package unnamed;

public final class TrackListBuilder {
    public static MenuItem[] buildEntries(TrackInfo track, short itemCode) {
        // A missing track gives null, not an empty array.
        if (track == null) {
            return null;
        }

        String[] sources;
        short[] itemCodes = new short[(sources = track.getSources()).length];

        for (int i = 0; i < itemCodes.length; i++) {
            itemCodes[i] = itemCode;
        }

        MenuItem[] items;
        MenuLabels.markSubMenuItems(items = createEntries(itemCodes, sources));
        return items;
    }

    /**
     * Pairs ids and labels by index, so ids must be at least as long as labels.
     */
    public static MenuItem[] createEntries(short[] ids, String[] labels) {
        MenuItem[] entries = new MenuItem[labels.length];

        for (int i = 0; i < entries.length; i++) {
            entries[i] = new MenuItem(ids[i], labels[i]);
        }

        return entries;
    }
}
