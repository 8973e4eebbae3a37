/*
 * Repeats a task on the main thread every 500 ms. The Runnable reposts itself after each run, and
 * start and stop both clear any pending tick first.
 */
package com.calrera.anismerahoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second between start and stop.
 */
final class PeriodicToggle {
   private static final long INTERVAL_MILLIS = 500L;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Runnable tick;

   PeriodicToggle(final Runnable task) {
      this.tick = new Runnable() {
         @Override
         public final void run() {
            task.run();
            // The repost comes after the task, so each interval counts from the end of the
            // previous run.
            handler.postDelayed(this, INTERVAL_MILLIS);
         }
      };
   }

   void start() {
      // Clearing first means a second start restarts the timer rather than adding a second chain
      // of ticks. The first run comes one interval after start, not at once.
      handler.removeCallbacks(tick);
      handler.postDelayed(tick, INTERVAL_MILLIS);
   }

   void stop() {
      handler.removeCallbacks(tick);
   }
}
