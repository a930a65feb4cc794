package unnamed;

public final class TrackListBuilder {
    public static MenuItem[] buildEntries(TrackInfo track, short itemCode) {
        if (track == null) {
            return null;
        }

        String[] trackNames;
        short[] itemCodes = new short[(trackNames = track.getSources()).length];

        for (int i = 0; i < itemCodes.length; i++) {
            itemCodes[i] = itemCode;
        }

        MenuItem[] items;
        MenuLabels.markSubMenuItems(items = createEntries(itemCodes, trackNames));
        return items;
    }

    public static MenuItem[] createEntries(short[] ids, String[] labels) {
        MenuItem[] entries = new MenuItem[labels.length];

        for (int i = 0; i < entries.length; i++) {
            entries[i] = new MenuItem(ids[i], labels[i]);
        }

        return entries;
    }
}
