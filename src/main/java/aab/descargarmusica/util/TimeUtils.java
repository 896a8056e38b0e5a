/*
 * Formats a duration in seconds as a clock string.
 */
package aab.descargarmusica.util;

import java.util.Locale;

public class TimeUtils {

    /** Seconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int seconds) {
        // Negative input counts as zero.
        if (seconds < 0) {
            seconds = 0;
        }
        // Worked: 3725 gives "1:02:05" and 65 gives "1:05"; Locale.US keeps the digits ASCII.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
