/*
 * Turns a millisecond position into a clock string, truncating to whole seconds.
 */
package com.dravolia;

import java.util.Locale;

/** Formats a playback position for the time label. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; zero or less gives "0:00". */
    public static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms gives 3725 s, 1 hour, 62 % 60 = 2 minutes and 5 seconds, so
        // "1:02:05"; minutes wrap at 60 only because hours are printed apart.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
