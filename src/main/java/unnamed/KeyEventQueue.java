package unnamed;

public final class KeyEventQueue {
    private long holdTime = 120L;
    private long idleTimeout = 250L;
    private long remaining;
    private ObjectList pending;
    private Stamp last;

    public final void recordKey(int eventType, int keyAction) {
        int event = 99;
        switch (eventType) {
            case 35:
                event = 21;
                break;
            case 42:
                event = 20;
                break;
            case 48:
                event = 10;
                break;
            case 49:
                event = 11;
                break;
            case 50:
                event = 12;
                break;
            case 51:
                event = 13;
                break;
            case 52:
                event = 14;
                break;
            case 53:
                event = 15;
                break;
            case 54:
                event = 16;
                break;
            case 55:
                event = 17;
                break;
            case 56:
                event = 18;
                break;
            case 57:
                event = 19;
                break;
            default:
                switch (keyAction) {
                    case 1:
                        event = 3;
                        break;
                    case 2:
                        event = 5;
                        break;
                    case 5:
                        event = 6;
                        break;
                    case 6:
                        event = 4;
                        break;
                    case 8:
                        event = 7;
                        break;
                    default:
                        // soft keys of various handsets
                        switch (eventType) {
                            case -203:
                            case -22:
                            case -11:
                            case -7:
                            case 22:
                                event = 2;
                                break;
                            case -202:
                            case -21:
                            case -10:
                            case -6:
                            case 21:
                                event = 1;
                                break;
                        }
                }
        }

        long now = System.currentTimeMillis();

        Stamp ticket = new Stamp((byte) event, now);

        if (this.last == null) {
            this.last = ticket;
        } else {
            if (ticket.getTimestamp() - this.last.getTimestamp() >= this.remaining) {
                Stamp previous = this.last;
                this.flush();
                this.last = ticket;
            }
        }
    }

    public final void flush() {
        if (this.last != null) {
            this.pending.add(this.last);
            this.last = null;
        }
    }

    public final Stamp poll() {
        Stamp stamp = null;
        if (this.pending.size() != 0) {
            stamp = (Stamp) this.pending.removeAt(0);
        } else if (this.last != null && System.currentTimeMillis() - this.last.getTimestamp() > this.idleTimeout) {
            stamp = this.last;
        }

        if (stamp == null) {
            this.remaining = this.holdTime;
            return null;
        } else {
            this.remaining = this.holdTime - stamp.bump();
            return stamp;
        }
    }

    public final void reset() {
        this.last = null;
        this.remaining = this.holdTime;
        this.pending.release();
    }

    {
        this.remaining = this.holdTime;
        this.pending = new ObjectList(10, 10);
    }
}
