/*
 * Turns MIDP key presses into timestamped one-byte key codes for a consumer that polls. recordKey
 * keeps the latest press as the held stamp and moves the previous one into the pending FIFO only
 * if enough time has passed. poll drains pending first; when it is empty, poll returns the held
 * stamp again once it is older than repeatDelay, which gives auto-repeat. The gap a new press must
 * respect, minInterval, is recomputed on every poll from holdTime and the polled stamp's bump()
 * result.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyEventQueue {
    /**
     * Milliseconds. holdTime is the base of minInterval, and repeatDelay is the age a held stamp
     * needs before poll repeats it.
     */
    private long holdTime = 120L;
    private long repeatDelay = 250L;
    private long minInterval;
    private ObjectList pending;
    private Stamp held;

    public final void recordKey(int keyCode, int gameAction) {
        // 99 remains for keys no branch maps. Digits become 10-19, star 20, pound 21, the game
        // actions 3-7, and the listed soft-key codes 1 or 2.
        int key = 99;
        switch (keyCode) {
            case Canvas.KEY_POUND:
                key = 21;
                break;
            case Canvas.KEY_STAR:
                key = 20;
                break;
            case Canvas.KEY_NUM0:
                key = 10;
                break;
            case Canvas.KEY_NUM1:
                key = 11;
                break;
            case Canvas.KEY_NUM2:
                key = 12;
                break;
            case Canvas.KEY_NUM3:
                key = 13;
                break;
            case Canvas.KEY_NUM4:
                key = 14;
                break;
            case Canvas.KEY_NUM5:
                key = 15;
                break;
            case Canvas.KEY_NUM6:
                key = 16;
                break;
            case Canvas.KEY_NUM7:
                key = 17;
                break;
            case Canvas.KEY_NUM8:
                key = 18;
                break;
            case Canvas.KEY_NUM9:
                key = 19;
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        key = 3;
                        break;
                    case Canvas.LEFT:
                        key = 5;
                        break;
                    case Canvas.RIGHT:
                        key = 6;
                        break;
                    case Canvas.DOWN:
                        key = 4;
                        break;
                    case Canvas.FIRE:
                        key = 7;
                        break;
                    default:
                        // soft keys of various handsets
                        switch (keyCode) {
                            case -203:
                            case -22:
                            case -11:
                            case -7:
                            case 22:
                                key = 2;
                                break;
                            case -202:
                            case -21:
                            case -10:
                            case -6:
                            case 21:
                                key = 1;
                                break;
                        }
                }
        }

        long now = System.currentTimeMillis();

        Stamp stamp = new Stamp((byte) key, now);

        // The first press only becomes held; nothing is queued yet.
        if (this.held == null) {
            this.held = stamp;
        } else {
            // A press closer than minInterval to the held one is dropped. With minInterval 120 and
            // held at 1000 ms, a press at 1050 is ignored, while one at 1130 queues the old stamp
            // and becomes held.
            if (stamp.getTimestamp() - this.held.getTimestamp() >= this.minInterval) {
                this.flush();
                this.held = stamp;
            }
        }
    }

    public final void flush() {
        if (this.held != null) {
            this.pending.add(this.held);
            this.held = null;
        }
    }

    /**
     * Returns the oldest queued stamp, or else the held one if it is older than repeatDelay. The
     * held stamp is not cleared, so later polls keep returning it until a new press or flush
     * replaces it.
     */
    public final Stamp poll() {
        Stamp stamp = null;
        if (this.pending.size() != 0) {
            stamp = (Stamp) this.pending.removeAt(0);
        } else if (this.held != null && System.currentTimeMillis() - this.held.getTimestamp() > this.repeatDelay) {
            stamp = this.held;
        }

        if (stamp == null) {
            // An empty poll restores the full holdTime gap.
            this.minInterval = this.holdTime;
            return null;
        } else {
            this.minInterval = this.holdTime - stamp.bump();
            return stamp;
        }
    }

    /**
     * Drops both the held stamp and the queue and restores the default gap.
     */
    public final void reset() {
        this.held = null;
        this.minInterval = this.holdTime;
        this.pending.release();
    }

    {
        // Runs before any constructor body, so pending exists before the first recordKey or poll.
        this.minInterval = this.holdTime;
        this.pending = new ObjectList(10, 10);
    }
}
