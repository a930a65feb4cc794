package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract container for the dialog/menu UI pattern with a text panel, a popup menu and a soft-key bar.
 * Subclasses implement the content area to display specific data.
 */
public abstract class SectionScreen extends View implements ItemCallback {

    private static TextBuilder log = TextBuilder.of("BaseContainer");

    // --- Instance fields ---

    /** Whether the menu is open */
    private boolean menuOpen;
    /** Menu panel */
    private MenuPanel menu;
    /** Soft-key display panel */
    protected MarqueeLabel softKeyBar;
    /** Space reserved at the bottom for the soft-key bar */
    protected int softKeyBarHeight = UiUtil.fontHeight + 6;
    /** Whether an ad is being shown */
    protected boolean adShown;
    /** Ad banner */
    protected AdBanner adBanner;
    /** Right soft-key text saved while the menu is open */
    protected String savedKey;
    /** Flag indicating that content needs redrawing */
    private boolean needsRedraw;

    /** Text panel for content display */
    public TextPanel panel;
    /** Whether the text panel is shown */
    private boolean panelShown;
    /** Horizontal margin for content */
    public int sideMargin;
    /** Content panel top Y position */
    public int contentY;
    /** Content panel width */
    public int contentWidth;
    /** Content panel height */
    public int contentHeight;
    /** Gap between the content panel and the soft-key bar */
    private int footerHeight;

    /** Operation mode passed to {@link #open(byte, String)} */
    protected byte mode;

    /**
     * Opens the text panel.
     *
     * @param mode mode
     * @param text panel content
     */
    protected final void open(byte mode, String text) {
        this.mode = mode;

        // 1. Initialize instance
        ensurePanel();

        // 2. Calculate dimensions
        footerHeight = 8;

        sideMargin = width / 10; // margin
        contentWidth = width - (sideMargin + sideMargin);
        contentHeight = 60;
        // Places the panel just above the soft-key bar with an 8-pixel gap, e.g. width 240, height
        // 320, bar 20: sideMargin 24, contentWidth 192, contentY = 320 - 20 - 60 - 8 = 232.
        contentY = 0 + height - softKeyBarHeight - contentHeight - footerHeight;

        // Configure panel
        panel.setBounds(sideMargin, contentY, contentWidth, contentHeight);

        // 3. Set text and layout
        panel.setText(text);
        panel.layout();

        panelShown = true;
    }

    protected final void ensurePanel() {
        if (panel == null) {
            panel = new TextPanel(UiUtil.defaultFont);
        }
    }

    /**
     * Closes the text panel and releases it.
     */
    protected void closePanel() {
        // The panel is dropped, so the next open builds a new one through ensurePanel.
        panelShown = false;
        panel = null;
    }

    /**
     * Query whether the text panel is shown
     *
     * @return TRUE if the panel was opened by {@code open}
     */
    public final boolean isPanelShown() {
        return this.panelShown;
    }

    /**
     * Opens a menu at the specified position.
     *
     * @param x X position
     * @param y Y position
     * @param items menu items
     * @return the created MenuPanel
     */
    protected final MenuPanel createMenu(int x, int y, MenuItem[] items) {
        menu = new MenuPanel(items, x, y, UiUtil.defaultFont, this);

        // Mark the menu as open
        menuOpen = true;

        // Save the right soft-key text and switch the soft-key labels
        savedKey = softKeyBar.getRightText();
        softKeyBar.setTexts(TextResources.navLabels[7],
                TextResources.navLabels[3]);

        return menu;
    }

    /**
     * Builds a MenuItem array from parallel code and text arrays.
     *
     * @param codes action codes
     * @param texts display labels
     * @return populated MenuItem array
     */
    protected static MenuItem[] buildItems(short[] codes, String[] texts) {
        MenuItem[] items = new MenuItem[texts.length];
        // codes must have at least as many entries as texts, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem(codes[i], texts[i]);
        }
        return items;
    }

    // ===================================================================
    //  MENU HANDLING
    // ===================================================================
    public void closeMenu() {

        this.menuOpen = false;

        softKeyBar.setTexts(TextResources.navLabels[0],
                this.savedKey);

        // Signal repaint so the base class updates its display panel
        invalidate();
    }

    // ===================================================================
    //  AD HANDLING
    // ===================================================================

    protected final void showAd() {
        // If focusAd throws, adShown is never set and closeAd clears the focus again.
        try {
            // show ad
            this.adBanner.focusAd();

            // mark the ad as shown
            this.adShown = true;
        } catch (ErrorCodeException e) {
            closeAd();
        }
    }

    protected void closeAd() {

        this.adShown = false;

        this.adBanner.clearFocus();
    }

    // ===================================================================
    //  COMMAND HANDLING
    // ===================================================================

    protected final void handleCommand(short code) {

        // Codes not listed here do nothing.
        switch (code) {

            case 5:
                MainCanvas.getInstance().stopLoop();
                break;

            case 11:
            case 45:
                SettingsScreen settingsScreen = new SettingsScreen();
                ScreenManager.getInstance().enqueueScreen(settingsScreen);
                break;

            case 12:
                TipsScreen tips = new TipsScreen("/about.xml", (byte) 1);
                ScreenManager.getInstance().enqueueScreen(tips);
                break;

            case 87:
                showNewHelp();
                break;

            case 4:
                // Reuses the tips variable declared under case 12; the switch block is one scope.
                tips = new TipsScreen("/help.xml", (byte) 1);
                ScreenManager.getInstance().enqueueScreen(tips);
                break;

        }
    }

    protected static void showNewHelp() {
        TipsScreen tips = new TipsScreen("/new.xml", (byte) 2);
        ScreenManager.getInstance().enqueueScreen(tips);
    }

    /**
     * Paints the main content area. Subclasses must implement this to
     * render their specific screen content.
     *
     * @param g the graphics context
     */
    protected abstract void paintScreen(Graphics g);

    /**
     * Called when this element is shown.
     */
    protected abstract void update();

    /**
     * Returns whether the menu is currently open.
     *
     * @return true if the menu is currently open.
     */
    public final boolean isMenuActive() {
        return menuOpen;
    }

    /**
     * Hook for subclasses to override. Called for any key while the text
     * panel is shown; closes the panel by default.
     *
     * @param keyEvent
     */
    protected void onPanelKey(int keyEvent) {
        closePanel();
    }

    /**
     * Handles key actions.
     *
     * @param keyEvent
     */
    public final void handleKeyAction(final int keyEvent) {

        // the text panel is shown
        if (panelShown) {
            // The panel takes every key first; the menu, the ad and onKeyPressed get nothing while
            // it is shown.
            onPanelKey(keyEvent);
            return;
        }

        if (menuOpen) {
            try {
                // the menu is opened
                switch (keyEvent) {
                    case 2:
                    case 5:
                    case 14:
                        // forward the key to the menu panel and redraw
                        menu.handleKeyEvent(keyEvent);

                        // Navigation keys also mark the screen under the menu for repainting on
                        // the next paintContent.
                        needsRedraw = true;
                        invalidate();
                        break;
                    default:
                        menu.handleKeyEvent(keyEvent);
                        break;
                }
            } catch (CodedRuntimeException e) {
                closeMenu();
            }

            // Keys 5 and 6 always end in CodedRuntimeException(2) to the caller, after the menu
            // has handled them, even if the menu was just closed.
            if (keyEvent == 5 || keyEvent == 6) {
                throw new CodedRuntimeException((byte) 2);
            }
        } else if (adShown) {
            switch (keyEvent) {
                // ~ run the focused ad
                case 7:
                case 15:
                    AdItem item = this.adBanner.getFocusedAd();
                    // Failures to open the ad are ignored; the ad is closed either way.
                    try {

                        Controller.getInstance().getAdManager().openAd(item);

                    } catch (ConnectionNotFoundException e) {
                    } catch (ErrorCodeException e) {
                    }

                    closeAd();
                    break;
                default:
                    // any other key closes the ad
                    closeAd();
                    return;
            }

        } else {

            switch (keyEvent) {
                case 21:
                    // Key 21 switches to screen 2 and clears the pressed keys; onKeyPressed never
                    // sees it.
                    ScreenManager.getInstance().setScreen((byte) 2);

                    MainCanvas.getInstance().resetKeys();

                    return;
                default:
                    onKeyPressed(keyEvent);
                    break;
            }

        }
    }

    /**
     * Updates the right soft-key text.
     *
     * @param status the text to show
     */
    protected final void setStatus(String status) {
        softKeyBar.setRightText(status);
    }

    /**
     * Creates a LayoutItem for the given layout type (0–10).
     *
     * @param layoutFlag the layout type
     * @return a configured LayoutItem, or null for an unknown type
     */
    protected static LayoutItem createLayout(final int layoutFlag) {
        int[] coords;

        LayoutItem item = null;

        // An unknown layoutFlag leaves item null, so the caller gets null.
        switch (layoutFlag) {
            case 0:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_0_RECT);

                // Without a separate position entry, the item is placed at the sprite's own source
                // x and y.
                item = new LayoutItem(UiResources.iconSmall, coords[0], coords[1], coords[2], coords[3], coords[0], coords[1]);

                break;
            case 1:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_1_RECT);

                item = new LayoutItem(UiResources.iconSmall, coords[0], coords[1], coords[2], coords[3], coords[0], coords[1]);

                break;
            case 2:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_2_RECT);

                int[] configCoordsA = UiResources.getSpriteRect(UiResources.LAYOUT_2_POS);

                item = new LayoutItem(UiResources.iconSmall,
                        coords[0], coords[1], coords[2], coords[3],
                        configCoordsA[0], configCoordsA[1]);

                break;
            case 3:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_3_RECT);

                item = new LayoutItem(UiResources.iconSmall, coords[0], coords[1], coords[2], coords[3], coords[0], coords[1]);
                break;
            case 4:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_4_RECT);

                item = new LayoutItem(UiResources.iconSmall,
                        coords[0], coords[1], coords[2], coords[3], coords[0], coords[1]);

                break;
            case 5:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_5_RECT);

                int[] configCoordsB = UiResources.getSpriteRect(UiResources.LAYOUT_5_POS);

                item = new LayoutItem(UiResources.iconSmall,
                        coords[0], coords[1], coords[2], coords[3],
                        configCoordsB[0], configCoordsB[1]);

                break;
            case 6:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_6_RECT);

                item = new LayoutItem(UiResources.iconSmall, coords[0], coords[1], coords[2], coords[3], coords[0], coords[1]);

                break;
            case 7:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_7_RECT);
                item = new LayoutItem(UiResources.iconSmall, coords[0], coords[1], coords[2], coords[3], coords[0], coords[1]);
                break;
            case 8:
                int[][] spriteRects = new int[][]{
                    UiResources.getSpriteRect(UiResources.LAYOUT_8_FRAME_1),
                    UiResources.getSpriteRect(UiResources.LAYOUT_8_FRAME_2),
                    UiResources.getSpriteRect(UiResources.LAYOUT_8_FRAME_3)
                };

                item = new LayoutItem(UiResources.iconSmall, spriteRects);
                break;
            case 9:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_9_POS);
                int[] scrollCoords = UiResources.getSpriteRect(UiResources.LAYOUT_9_RECT);

                // Here the source rectangle comes from LAYOUT_9_RECT and the position from
                // LAYOUT_9_POS.
                item = new LayoutItem(UiResources.iconSmall, scrollCoords[0], scrollCoords[1], scrollCoords[2], scrollCoords[3], coords[0], coords[1], 0, 10);

                break;
            case 10:
                coords = UiResources.getSpriteRect(UiResources.LAYOUT_10_RECT);
                item = new LayoutItem(UiResources.iconSmall,
                        coords[0], coords[1], coords[2], coords[3],
                        coords[0], coords[1]);

                break;
        }

        return item;
    }

    protected abstract void onKeyPressed(final int keyEvent);

    // -- paint --
    /**
     * Paints the container and its child components (text panel or menu, soft-key bar).
     */
    protected final void paintContent(Graphics g) {

        // While the panel or menu is shown, the screen beneath is repainted only once per
        // markDirty or menu navigation; otherwise paintScreen runs on every paint.
        if (panelShown) {
            if (needsRedraw) {
                paintScreen(g);
                needsRedraw = false;
            }
            panel.draw(g);
            softKeyBar.paint(g);
        } else {
            // The null check keeps painting safe if menuOpen is set while no menu exists.
            if (menuOpen && menu != null) {
                if (needsRedraw) {
                    paintScreen(g);
                    needsRedraw = false;
                }

                menu.paint(g);
                softKeyBar.paint(g);
            } else {
                paintScreen(g);
            }
        }
    }

    /**
     * Also forces the menu to repaint, so both layers are drawn again.
     */
    protected final void markDirty() {
        needsRedraw = true;
        if (menu != null) {
            menu.forceRepaint();
        }
    }

    /**
     * Called when this element becomes visible.
     */
    public final void onShow() {
        update();
    }
}
