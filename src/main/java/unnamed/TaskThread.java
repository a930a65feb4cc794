/*
 * Runs a splash screen's initialization on a separate thread when started.
 */
package unnamed;

final class TaskThread extends Thread {
    private final SplashScreen splash;

    TaskThread(SplashScreen splashScreen) {
        this.splash = splashScreen;
    }

    public final void run() {
        SplashScreen.initialize(this.splash);
    }
}
