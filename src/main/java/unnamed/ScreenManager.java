package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScreenManager {

    private static final byte CATEGORY = 0;
    private static final byte SETTINGS = 1;
    private static final byte SEARCH = 2;
    private static final byte ABOUT = 3;
    private static final byte PLAYLIST = 4;
    private static final byte MENU = 6;
    private static final byte SPLASH = 10;

    private TextBuilder tag = TextBuilder.of("UIManager");
    private byte screenId = -1;
    private byte previousScreenId = -1;
    private Widget2 bookScreen;
    private Widget2 aboutScreen;
    private Widget2 playerScreen;
    private Widget2 menuScreen;
    private Widget2 searchScreen;
    private Widget2 loadingScreen;
    private ObjectList screenStack;
    private ObjectList pendingScreens;
    private statusX transitions;
    private Widget2 activeScreen;
    private static ScreenManager instance;

    private boolean idleTimerRunning;
    private long idleStartTime;
    private long idleTimeoutMillis = 10000L;
    private Stamp deferredEvent;

    private boolean repaintNeeded;

    private boolean restoreKeyPending = false;
    private byte savedKeyCode;

    private ScreenManager() {
        screenStack = new ObjectList();
        pendingScreens = new ObjectList();
        transitions = new statusX();
        transitions.setEnabled(false);
        setScreen(SPLASH);
    }

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public final void setScreen(byte newScreen) {
        if (screenId == newScreen) {
            return;
        }

        switch (screenId) {
            case CATEGORY:
            case SETTINGS:
            case SEARCH:
            case ABOUT:
            case PLAYLIST:
                if (activeScreen != null) {
                    activeScreen.onHide();
                }
                break;
            case MENU: {
                for (int i = screenStack.size() - 1; i >= 0; i--) {
                    Widget2 s = (Widget2) screenStack.removeAt(i);
                    s.dispose();
                }
                break;
            }
            case SPLASH: {
                if (activeScreen != null) {
                    activeScreen.dispose();
                    loadingScreen = null;
                }
                loadingScreen = null;
                break;
            }
        }

        if (newScreen == SPLASH || newScreen == MENU) {
            transitions.setEnabled(false);
        } else {
            transitions.setTarget(newScreen);
            transitions.setEnabled(true);
            transitions.setAnimated(true);
        }

        switch (newScreen) {
            case CATEGORY: {
                if (menuScreen == null) {
                    menuScreen = new PlayingScreen();
                }
                activateScreen(menuScreen);
                break;
            }
            case SETTINGS: {
                if (playerScreen == null) {
                    playerScreen = new CategoryScreen();
                }
                activateScreen(playerScreen);
                break;
            }
            case SEARCH: {
                if (searchScreen == null) {
                    searchScreen = new SearchScreen();
                }
                activateScreen(searchScreen);
                break;
            }
            case ABOUT: {
                if (aboutScreen == null) {
                    aboutScreen = new DownloadScreen();
                }
                activateScreen(aboutScreen);
                break;
            }
            case PLAYLIST: {
                if (bookScreen == null) {
                    bookScreen = new PlaylistScreen();
                }
                activateScreen(bookScreen);
                break;
            }
            case MENU: {
                Widget2 s = (Widget2) screenStack.get(screenStack.size() - 1);
                activateScreen(s);
                break;
            }
            case SPLASH: {
                if (loadingScreen == null) {
                    loadingScreen = new SplashScreen(
                            0, 0,
                            MainCanvas.screenWidth,
                            MainCanvas.screenHeight);
                }
                activateScreen(loadingScreen);
                break;
            }

        }

        if (screenId != MENU) {
            previousScreenId = screenId;
        }
        screenId = newScreen;
        System.gc();
    }

    private void activateScreen(Widget2 target) {
        try {
            target.onShow();
            layoutScreen(target);
            activeScreen = target;
        } catch (Exception ignored) {
        }
    }

    private void layoutScreen(Widget2 screen) {
        int bottomHeight = transitions.getHeight();
        screen.setBounds(
                0,
                bottomHeight,
                MainCanvas.screenWidth,
                MainCanvas.screenHeight - bottomHeight);
    }

    public final void handleEvent(Stamp p_event) {
        byte type = p_event.getType();
        try {
            if (transitions.isShowing() && !transitions.isMoving()) {
                dispatchKey(p_event);
                if (type != 2
                        && type != 5
                        && type != 6) {
                    deferredEvent = p_event;
                }
            } else if (activeScreen != null) {
                try {
                    activeScreen.dispatchKey(type);
                } catch (CodedRuntimeException ex) {
                    switch (ex.getCode()) {
                        case 10: {
                            dispatchKey(new Stamp((byte) 5, 0L));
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

    private boolean dispatchKey(Stamp p_event) {
        byte type = p_event.getType();
        if (idleTimerRunning) {
            markActivity();
        }
        switch (type) {
            case 5:
            case 6: {
                boolean isRightKey = type == 5;
                if (!transitions.isIdle()) {
                    if (isRightKey) {
                        if (transitions.isMoving()) {
                            transitions.finish();
                        } else {
                            transitions.slideIn();
                            restoreKeyPending = false;
                        }
                    } else {
                        if (transitions.isMoving()) {
                            transitions.finish();
                        } else {
                            transitions.slideOut();
                            restoreKeyPending = false;
                        }
                    }
                    layoutScreen(activeScreen);
                    return true;
                }
                break;
            }
            default: {
                if (!transitions.isIdle() && !transitions.isMoving()) {
                    transitions.finish();
                }
                break;
            }
        }
        return false;
    }

    public final void paint(Graphics canvas) {
        try {
            canvas.setFont(UiUtil.defaultFont);
            if (repaintNeeded) {
                canvas.setColor(0x000000);
                canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                canvas.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                repaintNeeded = false;
            }

            if (restoreKeyPending) {
                setScreen(savedKeyCode);
                restoreKeyPending = false;
            }

            if (screenId != SPLASH
                    && screenId != MENU) {

                boolean wasMoving = transitions.isMoving();
                boolean wasIdle = transitions.isIdle();

                transitions.draw(canvas);

                boolean isMoving = transitions.isMoving();
                if (wasMoving != isMoving) {
                    if (isMoving) {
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
                } else if (!wasMoving && wasIdle && !transitions.isIdle()) {
                    savedKeyCode = transitions.getPosition();
                    restoreKeyPending = true;
                    markActivity();
                }

                if (idleTimerRunning) {
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - idleStartTime) >= idleTimeoutMillis) {
                        transitions.finish();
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

    public final void update() {
        try {
            if (pendingScreens.size() > 0) {
                Widget2 s = (Widget2) pendingScreens.removeAt(0);
                screenStack.add(s);
                if (screenId != MENU) {
                    setScreen(MENU);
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

    public final void requestRepaint() {
        if (transitions != null) {
            transitions.stop();
            activeScreen.invalidate();
        }
        repaintNeeded = true;
    }

    public final void enqueueScreen(Widget2 s) {
        pendingScreens.add(s);
    }

    public final void goBack() {
        if (screenId == MENU
                && screenStack.size() > 1) {

            Widget2 s = (Widget2) screenStack.removeAt(screenStack.size() - 1);
            s.dispose();
            System.gc();
            activateScreen((Widget2) screenStack.get(screenStack.size() - 1));
            return;
        }

        setScreen(previousScreenId);
    }

    public final void showSpecialScreen() {
        setScreen(PLAYLIST);
        ((BaseScreen2) activeScreen).onAction(null, (short) 76);
    }

    public final Widget2 getActiveScreen() {
        return activeScreen;
    }
}
