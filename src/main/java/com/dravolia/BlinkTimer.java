/*
 * Calls the given Runnable every 500 ms on the main looper: start posts the self-reposting loop
 * once, each run calls tick and posts itself again, and stop clears running and removes the
 * pending post.
 */
package com.dravolia;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread from start() until stop(). */
public final class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // A post that outlives stop(), such as the one made right after a tick that itself
            // called stop, finds running false and ends the chain.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this guard a second start would post a second loop, and the tick would run twice
        // per interval.
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
