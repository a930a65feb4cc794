package unnamed;

public final class KeyEventQueue {
    private long holdTime = 120L;
    private long repeatDelay = 250L;
    private long minInterval;
    private ObjectList pending;
    private Stamp held;

    public final void recordKey(int keyCode, int gameAction) {
        int key = 99;
        switch (keyCode) {
            case 35:
                key = 21;
                break;
            case 42:
                key = 20;
                break;
            case 48:
                key = 10;
                break;
            case 49:
                key = 11;
                break;
            case 50:
                key = 12;
                break;
            case 51:
                key = 13;
                break;
            case 52:
                key = 14;
                break;
            case 53:
                key = 15;
                break;
            case 54:
                key = 16;
                break;
            case 55:
                key = 17;
                break;
            case 56:
                key = 18;
                break;
            case 57:
                key = 19;
                break;
            default:
                switch (gameAction) {
                    case 1:
                        key = 3;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 5:
                        key = 6;
                        break;
                    case 6:
                        key = 4;
                        break;
                    case 8:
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

        if (this.held == null) {
            this.held = stamp;
        } else {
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

    public final Stamp poll() {
        Stamp stamp = null;
        if (this.pending.size() != 0) {
            stamp = (Stamp) this.pending.removeAt(0);
        } else if (this.held != null && System.currentTimeMillis() - this.held.getTimestamp() > this.repeatDelay) {
            stamp = this.held;
        }

        if (stamp == null) {
            this.minInterval = this.holdTime;
            return null;
        } else {
            this.minInterval = this.holdTime - stamp.bump();
            return stamp;
        }
    }

    public final void reset() {
        this.held = null;
        this.minInterval = this.holdTime;
        this.pending.release();
    }

    {
        this.minInterval = this.holdTime;
        this.pending = new ObjectList(10, 10);
    }
}
