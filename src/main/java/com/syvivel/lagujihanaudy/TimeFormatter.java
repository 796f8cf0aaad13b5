/*
 * Turns a millisecond count into a clock-style duration string.
 */
package com.syvivel.lagujihanaudy;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on: 0 gives "0:00", 65000 gives "1:05".
     * Negative times count as 0.
     */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms gives 3725 s, hours 1, minutes 62 % 60 = 2 and seconds 5, so the
        // result is "1:02:05".
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
