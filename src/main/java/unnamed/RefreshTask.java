/*
 * On each timer run, asks its AdManager to request ads again.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private final AdManager owner;

    RefreshTask(AdManager owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.requestAds();
    }
}
