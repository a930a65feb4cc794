/*
 * Singleton that switches between the main screens, a stack of pushed screens and a splash screen,
 * and owns the tab bar above them. setScreen hides or disposes the outgoing screen, creates the
 * incoming one on first use, shows it and lays it out below the bar. paint draws the bar and
 * reacts when it opens, closes or settles on a tab; tab choices become screen changes on the next
 * paint. Key events go to the bar while it is open, otherwise to the active screen. update moves
 * screens queued by enqueueScreen onto the stack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {

    private static final byte PLAYER = 0;
    private static final byte CATEGORY = 1;
    private static final byte SEARCH = 2;
    private static final byte DOWNLOADS = 3;
    private static final byte PLAYLIST = 4;
    private static final byte STACK = 6;
    private static final byte SPLASH = 10;

    private TextBuilder tag = TextBuilder.of("UIManager");
    /**
     * -1 means no screen yet, so the constructor's first setScreen(SPLASH) passes the same-screen
     * check.
     */
    private byte screenId = -1;
    /**
     * Never set to STACK, so a goBack from the stack's last screen returns to the screen shown
     * before the stack.
     */
    private byte previousScreenId = -1;
    private View playlistScreen;
    private View downloadScreen;
    private View categoryScreen;
    private View playingScreen;
    private View searchScreen;
    private View splashScreen;
    private ObjectList screenStack;
    private ObjectList pendingScreens;
    private SectionBar tabBar;
    private View activeScreen;
    private static ScreenManager instance;

    /**
     * While running, paint toggles the open bar once idleTimeoutMillis pass without tab-bar
     * activity.
     */
    private boolean idleTimerRunning;
    private long idleStartTime;
    private long idleTimeoutMillis = 10000L;
    /**
     * A key event that arrived while the bar was open; paint replays it after the bar closes.
     */
    private Stamp deferredEvent;

    private boolean repaintNeeded;

    /**
     * Tab choices detected during paint are applied at the start of the next paint.
     */
    private boolean screenChangePending = false;
    private byte pendingScreenId;

    private ScreenManager() {
        screenStack = new ObjectList();
        pendingScreens = new ObjectList();
        tabBar = new SectionBar();
        tabBar.setEnabled(false);
        setScreen(SPLASH);
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    /**
     * Leaving a main screen only hides it, so it is reused later. Leaving the stack disposes and
     * empties every stacked screen. Leaving the splash disposes it and drops the reference, so it
     * is rebuilt if shown again.
     */
    public final void setScreen(byte newScreen) {
        if (screenId == newScreen) {
            return;
        }

        switch (screenId) {
            case PLAYER:
            case CATEGORY:
            case SEARCH:
            case DOWNLOADS:
            case PLAYLIST:
                if (activeScreen != null) {
                    activeScreen.onHide();
                }
                break;
            case STACK: {
                for (int i = screenStack.size() - 1; i >= 0; i--) {
                    View s = (View) screenStack.removeAt(i);
                    s.dispose();
                }
                break;
            }
            case SPLASH: {
                if (activeScreen != null) {
                    activeScreen.dispose();
                    splashScreen = null;
                }
                splashScreen = null;
                break;
            }
        }

        // Splash and stack get no tab bar; for the other screens the bar moves to the tab whose
        // index equals the screen id.
        if (newScreen == SPLASH || newScreen == STACK) {
            tabBar.setEnabled(false);
        } else {
            tabBar.setPosition(newScreen);
            tabBar.setEnabled(true);
            tabBar.setAnimated(true);
        }

        switch (newScreen) {
            case PLAYER: {
                if (playingScreen == null) {
                    playingScreen = new PlayingScreen();
                }
                activateScreen(playingScreen);
                break;
            }
            case CATEGORY: {
                if (categoryScreen == null) {
                    categoryScreen = new CategoryScreen();
                }
                activateScreen(categoryScreen);
                break;
            }
            case SEARCH: {
                if (searchScreen == null) {
                    searchScreen = new SearchScreen();
                }
                activateScreen(searchScreen);
                break;
            }
            case DOWNLOADS: {
                if (downloadScreen == null) {
                    downloadScreen = new DownloadScreen();
                }
                activateScreen(downloadScreen);
                break;
            }
            case PLAYLIST: {
                if (playlistScreen == null) {
                    playlistScreen = new PlaylistScreen();
                }
                activateScreen(playlistScreen);
                break;
            }
            case STACK: {
                // Shows the top of the stack, so a screen must already be pushed; update does this
                // before switching here.
                View s = (View) screenStack.get(screenStack.size() - 1);
                activateScreen(s);
                break;
            }
            case SPLASH: {
                if (splashScreen == null) {
                    splashScreen = new SplashScreen(
                            0, 0,
                            MainCanvas.screenWidth,
                            MainCanvas.screenHeight);
                }
                activateScreen(splashScreen);
                break;
            }

        }

        // Leaving the stack does not overwrite previousScreenId, so it keeps naming the screen
        // shown before the stack.
        if (screenId != STACK) {
            previousScreenId = screenId;
        }
        screenId = newScreen;
        System.gc();
    }

    /**
     * activeScreen changes only if onShow and layout both succeed; an exception leaves the old
     * screen active.
     */
    private void activateScreen(View target) {
        try {
            target.onShow();
            layoutScreen(target);
            activeScreen = target;
        } catch (Exception ignored) {
        }
    }

    /**
     * The screen fills the canvas below the bar. For example, a 320-pixel canvas and a 40-pixel
     * bar give y=40 and height 280.
     */
    private void layoutScreen(View screen) {
        int barHeight = tabBar.getHeight();
        screen.setBounds(
                0,
                barHeight,
                MainCanvas.screenWidth,
                MainCanvas.screenHeight - barHeight);
    }

    /**
     * While the bar is open, every event goes to the bar. Events other than types 2, 5 and 6 are
     * also kept to replay to the screen after the bar closes. Code 10 from the screen sends the
     * bar a type-5 event. Types 15, 2, 7 and 1 always reset the canvas key state.
     */
    public final void handleEvent(Stamp event) {
        byte type = event.getType();
        try {
            if (tabBar.isEnabled() && !tabBar.isClosed()) {
                dispatchToTabBar(event);
                if (type != 2
                        && type != 5
                        && type != 6) {
                    deferredEvent = event;
                }
            } else if (activeScreen != null) {
                try {
                    activeScreen.dispatchKey(type);
                } catch (CodedRuntimeException ex) {
                    switch (ex.getCode()) {
                        case 10: {
                            dispatchToTabBar(new Stamp((byte) 5, 0L));
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (type == 15
                    || type == 2
                    || type == 7
                    || type == 1) {
                MainCanvas.getInstance().resetKeys();
            }
        }
    }

    /**
     * Types 5 and 6 toggle a closed bar, or step an open one to the previous or next tab and
     * cancel any pending screen change, then re-layout. Other types toggle an open bar. Nothing
     * happens while the bar is busy, and any call restarts a running idle timer. Returns true only
     * when type 5 or 6 was handled.
     */
    private boolean dispatchToTabBar(Stamp event) {
        byte type = event.getType();
        if (idleTimerRunning) {
            markActivity();
        }
        switch (type) {
            case 5:
            case 6: {
                boolean isLeftKey = type == 5;
                if (!tabBar.isBusy()) {
                    if (isLeftKey) {
                        if (tabBar.isClosed()) {
                            tabBar.toggle();
                        } else {
                            tabBar.selectPrevious();
                            screenChangePending = false;
                        }
                    } else {
                        if (tabBar.isClosed()) {
                            tabBar.toggle();
                        } else {
                            tabBar.selectNext();
                            screenChangePending = false;
                        }
                    }
                    layoutScreen(activeScreen);
                    return true;
                }
                break;
            }
            default: {
                if (!tabBar.isBusy() && !tabBar.isClosed()) {
                    tabBar.toggle();
                }
                break;
            }
        }
        return false;
    }

    /**
     * Order of steps: an optional full black clear, then any pending screen switch, then the tab
     * bar, and the active screen last.
     */
    public final void paint(Graphics canvas) {
        try {
            canvas.setFont(UiUtil.defaultFont);
            if (repaintNeeded) {
                canvas.setColor(0x000000);
                canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                canvas.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                repaintNeeded = false;
            }

            if (screenChangePending) {
                setScreen(pendingScreenId);
                screenChangePending = false;
            }

            if (screenId != SPLASH
                    && screenId != STACK) {

                boolean wasClosed = tabBar.isClosed();
                boolean wasBusy = tabBar.isBusy();

                tabBar.draw(canvas);

                boolean isClosed = tabBar.isClosed();
                // When the bar has just closed, the screen is re-laid out, the idle timer stops
                // and the deferred event is replayed. When it has just opened, the screen is
                // re-laid out and the timer starts. An open bar that stops being busy has settled
                // on a tab, which becomes the screen switched to on the next paint.
                if (wasClosed != isClosed) {
                    if (isClosed) {
                        layoutScreen(activeScreen);
                        idleTimerRunning = false;
                        if (deferredEvent != null) {
                            handleEvent(deferredEvent);
                            deferredEvent = null;
                        }
                    } else {
                        layoutScreen(activeScreen);
                        markActivity();
                    }
                } else if (!wasClosed && wasBusy && !tabBar.isBusy()) {
                    pendingScreenId = tabBar.getPosition();
                    screenChangePending = true;
                    markActivity();
                }

                // With the default timeout, activity at t=0 leads to a toggle on the first paint
                // at or after t=10000 ms.
                if (idleTimerRunning) {
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - idleStartTime) >= idleTimeoutMillis) {
                        tabBar.toggle();
                        idleTimerRunning = false;
                    }
                }
            }

            if (activeScreen != null) {
                activeScreen.paint(canvas);
            }

        } catch (Exception ignored) {
        }
    }

    private void markActivity() {
        idleTimerRunning = true;
        idleStartTime = System.currentTimeMillis();
    }

    /**
     * Moves at most one queued screen per call onto the stack, then switches to STACK, or shows
     * the screen directly if the stack is already on display. The active screen then resumes.
     */
    public final void update() {
        try {
            if (pendingScreens.size() > 0) {
                View s = (View) pendingScreens.removeAt(0);
                screenStack.add(s);
                if (screenId != STACK) {
                    setScreen(STACK);
                } else {
                    activateScreen(s);
                }
            }
            if (activeScreen != null) {
                activeScreen.onResume();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops any tab-bar slide and invalidates the active screen; the full black clear happens on
     * the next paint.
     */
    public final void requestRepaint() {
        if (tabBar != null) {
            tabBar.stopSlide();
            activeScreen.invalidate();
        }
        repaintNeeded = true;
    }

    public final void enqueueScreen(View s) {
        pendingScreens.add(s);
    }

    /**
     * Inside the stack with two or more screens, pops and disposes the top one and shows the one
     * below. Otherwise returns to previousScreenId.
     */
    public final void goBack() {
        if (screenId == STACK
                && screenStack.size() > 1) {

            View s = (View) screenStack.removeAt(screenStack.size() - 1);
            s.dispose();
            System.gc();
            activateScreen((View) screenStack.get(screenStack.size() - 1));
            return;
        }

        setScreen(previousScreenId);
    }

    public final void showAllFiles() {
        setScreen(PLAYLIST);
        ((SectionScreen) activeScreen).onAction(null, (short) 76);
    }

    public final View getActiveScreen() {
        return activeScreen;
    }
}
