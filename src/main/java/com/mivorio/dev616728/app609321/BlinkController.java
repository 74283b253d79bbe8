/*
 * Repeats a caller-supplied step on the main thread every 500 ms: each run reposts itself until
 * stopBlinking removes the pending callback.
 */
package com.mivorio.dev616728.app609321;

import android.os.Handler;
import android.os.Looper;

// Runs a blink step on the main thread at a steady pace until stopped.
public class BlinkController {
    private static final long BLINK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, BLINK_INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void startBlinking() {
        // Removing first keeps repeated starts from running two chains at once; the first step
        // runs without delay.
        handler.removeCallbacks(step);
        handler.post(step);
    }

    public void stopBlinking() {
        handler.removeCallbacks(step);
    }
}
