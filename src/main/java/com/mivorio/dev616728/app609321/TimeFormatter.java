/*
 * Turns a millisecond duration into a clock-style string, dropping any leftover milliseconds.
 */
package com.mivorio.dev616728.app609321;

import java.util.Locale;

public class TimeFormatter {

    // "m:ss", or "h:mm:ss" from an hour on.
    public static String format(long msecs) {
        // E.g. 3,725,400 ms gives 3725 s and 1 hour, so 1:02:05; 90,000 ms gives 1:30.
        long seconds = msecs / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
