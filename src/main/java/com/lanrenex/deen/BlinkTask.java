/*
 * Posts the step to the main thread's looper every 500 ms until stop; each run reschedules itself,
 * so start and stop must pair on the same instance.
 */
package com.lanrenex.deen;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step every half second on the main thread, from start until stop.
 */
class BlinkTask {

    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTask(Runnable step) {
        this.step = step;
    }

    void start() {
        // Clearing first keeps a second start from running two chains; the first step comes one
        // period after start, not at once.
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
