/*
 * Repeats a caller's Runnable on the main looper every PERIOD ms. The first tick runs right after
 * start(), then at +500 ms, +1000 ms and so on.
 */
package com.dalrinor.koleksilagubugis;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {
    private static final long PERIOD = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps only one loop pending, so a second start() restarts the rhythm
        // instead of doubling it.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
