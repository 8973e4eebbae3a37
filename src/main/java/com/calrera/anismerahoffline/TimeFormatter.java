/*
 * Converts milliseconds to an hours, minutes and seconds string with integer division, so partial
 * seconds are dropped.
 */
package com.calrera.anismerahoffline;

/**
 * Formats a time in milliseconds as the player shows it: 0 gives "0:00", 65000 gives "1:05" and an
 * hour or more gives "1:02:03".
 */
final class TimeFormatter {
   private TimeFormatter() {
   }

   static String format(long millis) {
      long seconds = millis / 1000L;
      long hours = seconds / 3600L;
      // Example: 3723000 ms is 3723 s, giving 1 hour, 62 % 60 = 2 minutes and 3 seconds,
      // "1:02:03"; 59999 ms shows "0:59".
      long minutes = seconds / 60L % 60L;
      return hours > 0L ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60L) : String.format("%d:%02d", minutes, seconds % 60L);
   }
}
