/*
 * Runs the app's single canvas and its frame loop. The constructor switches to full screen,
 * records the screen size, shows the canvas and starts a thread running run(). Each pass of run()
 * hands at most one queued key stamp to ScreenManager, updates it, refreshes TimeStamper, then
 * repaints and waits for the paint to finish before sleeping 50 ms. Key callbacks from the system
 * only fill keyQueue, so screens see keys on the loop thread. paint() draws each frame into an
 * offscreen buffer, which sizeChanged drops so it is rebuilt at the new size.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.Midlet;

/**
 * The engine: full-screen canvas whose thread feeds keys to ScreenManager, ticks it and repaints.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    private static MainCanvas instance;

    private KeyEventQueue keyQueue;
    private OffscreenCanvas buffer;
    private boolean running;
    private boolean paused;

    private MainCanvas() {
        // Set first, so a getInstance call made while the constructor runs returns this object
        // instead of building a second canvas.
        instance = this;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        keyQueue = new KeyEventQueue();
        ScreenManager.getInstance();
        setCurrent(this);
        running = true;
        // Started last, with running already true; otherwise the loop would exit on its first
        // check.
        new Thread(this).start();
    }

    public static MainCanvas getInstance() {
        if (instance == null) {
            new MainCanvas();
        }
        return instance;
    }

    public static void setCurrent(Displayable d) {
        Midlet.getInstance().getDisplay().setCurrent(d);
    }

    public final void resetKeys() {
        keyQueue.reset();
    }

    // Quits the application: ends the loop, saves player state and traffic use, destroys the MIDlet.
    public final void stopLoop() {
        running = false;
        Controller.getInstance().saveState();
        Midlet.terminate();
    }

    public final void pause() {
        paused = true;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void resume() {
        paused = false;
    }

    public final void refresh() {
        setCurrent(this);
        ScreenManager.getInstance().requestRepaint();
        repaint();
    }

    public final void run() {
        ScreenManager sm = ScreenManager.getInstance();
        while (running) {
            Stamp s = keyQueue.poll();
            if (s != null) {
                sm.handleEvent(s);
            }
            // handleEvent may have called stopLoop, so the update and repaint of a quitting app
            // are skipped.
            if (!running) {
                break;
            }
            sm.update();
            TimeStamper.refresh(false);
            repaint();
            // Blocks until paint has run, so a frame is never painted while the next update is
            // running, and each pass takes at least 50 ms.
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    // Screens redraw only what changed, so frames are drawn into a kept buffer and copied out.
    protected final void paint(Graphics g) {
        if (buffer == null) {
            buffer = new OffscreenCanvas(screenWidth, screenHeight);
        }
        Graphics bg = buffer.getGraphics();
        // Resets any translation and clip left on the buffer's Graphics, so ScreenManager paints
        // from the origin over the whole screen.
        bg.translate(-bg.getTranslateX(), -bg.getTranslateY());
        bg.setClip(0, 0, screenWidth, screenHeight);
        ScreenManager.getInstance().paint(bg);
        g.drawImage(buffer.getImage(), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws for key codes that are not valid; the action then stays 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        keyQueue.recordKey(keyCode, action);
    }

    protected final void keyReleased(int keyCode) {
        keyQueue.flush();
    }

    protected final void showNotify() {
        ScreenManager.getInstance().requestRepaint();
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // The next paint builds a buffer of the new size.
        buffer = null;
    }
}
