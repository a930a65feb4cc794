package unnamed;

final class TaskThread extends Thread {
    private final SplashScreen task;

    TaskThread(SplashScreen splashScreen) {
        this.task = splashScreen;
    }

    public final void run() {
        SplashScreen splashScreen = this.task;
        SplashScreen.initialize(splashScreen);
    }
}
