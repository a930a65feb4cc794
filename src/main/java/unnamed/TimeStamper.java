/*
 * Keeps a clock offset against a server time and exposes the adjusted time as "HH:mm" text.
 * setServerTime must run first: it stores the offset and marks the clock synced. Only after that
 * does refresh rebuild timeText, at most once per refreshInterval unless forced.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class TimeStamper {
    /**
     * Adjusted time as a number whose digits run year, month, day, hour, minute.
     */
    private static long currentStamp;
    public static String timeText = "";
    /**
     * Server time minus device time, in milliseconds.
     */
    private static long serverOffset;
    /**
     * Becomes 1 once setServerTime has run; refresh does nothing before that.
     */
    private static byte synced;
    private static long lastUpdate;
    private static long refreshInterval = 60000L;

    private TimeStamper() {
    }

    private static long nowMillis() {
        return Calendar.getInstance().getTime().getTime();
    }

    private static int parseField(String s, int start, int end) {
        return Integer.parseInt(s.substring(start, end));
    }

    /**
     * Pads to two digits, so 7 becomes "07".
     */
    private static String twoDigits(int value) {
        String result;
        if (value < 10) {
            result = new StringBuffer().append('0').append(String.valueOf(value)).toString();
        } else {
            result = String.valueOf(value);
        }

        return result;
    }

    public static void refresh(boolean force) {
        // Runs only when synced, and then only if forced or more than refreshInterval milliseconds
        // have passed since the last rebuild.
        if (synced == 1 && (force || System.currentTimeMillis() - lastUpdate > refreshInterval)) {
            long now = nowMillis();
            long serverNow = now + serverOffset;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(serverNow));

            StringBuffer stamp = new StringBuffer(String.valueOf(calendar.get(Calendar.YEAR)));
            stamp.append(twoDigits(calendar.get(Calendar.MONTH) + 1));
            stamp.append(twoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
            stamp.append(twoDigits(calendar.get(Calendar.HOUR_OF_DAY)));
            stamp.append(twoDigits(calendar.get(Calendar.MINUTE)));

            currentStamp = Long.parseLong(stamp.toString());

            StringBuffer buf = new StringBuffer();
            buf.append(currentStamp);
            // Keeps the last four digits as hours and minutes with a colon, so a stamp ending in
            // 1230 becomes "12:30".
            buf.insert(buf.length() - 2, ':');
            buf.delete(0, buf.length() - 5);

            timeText = buf.toString();
            lastUpdate = System.currentTimeMillis();
        }
    }

    public static void setServerTime(long value) {
        // The value must have at least 12 digits, read as yyyyMMddHHmm. Seconds and milliseconds
        // stay at the device clock's values, so the offset is essentially the difference at minute
        // resolution.
        Calendar calendar = Calendar.getInstance();
        String asString = Long.toString(value);
        calendar.set(Calendar.YEAR, parseField(asString, 0, 4));
        calendar.set(Calendar.MONTH, parseField(asString, 4, 6) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, parseField(asString, 6, 8));
        calendar.set(Calendar.HOUR_OF_DAY, parseField(asString, 8, 10));
        calendar.set(Calendar.MINUTE, parseField(asString, 10, 12));

        long serverStamp = calendar.getTime().getTime();
        long now = nowMillis();
        serverOffset = serverStamp - now;
        // Marks the clock synced and rebuilds timeText at once.
        synced = 1;
        refresh(true);
    }
}
