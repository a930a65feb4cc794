/*
 * Carries out the action a TrackMeta describes: it opens the artist field through the platform,
 * dials it with a "tel:" prefix, or sends an SMS with the artist and title.
 */
package unnamed;


import midlet.Midlet;

public final class ActionDispatcher {
    /**
     * A null info does nothing, and so does any type other than 0, 1 or 2. Anything thrown,
     * checked or not, passes out unchanged through rethrow.
     */
    public static void dispatch(TrackMeta info) {
        try {
            if (info != null) {
                byte type = info.getType();

                switch (type) {
                    case 2:
                        Midlet.getInstance().platformRequest(info
                            .getArtist());
                        break;

                    case 0:
                        String smsc = System
                            .getProperty("wireless.messaging.sms.smsc");

                        // A message is sent only when the device reports an SMS service center.
                        if (smsc != null) {
                            SmsSender.send(info.getArtist(), info.getTitle());
                        } else {
                            throw new ErrorCodeException(9999);
                        }

                        break;

                    case 1:
                        Midlet.getInstance().platformRequest("tel:" + info
                            .getArtist());
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
