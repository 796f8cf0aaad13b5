/*
 * Repeats a runnable on the main looper: tick runs it and, while running is true, posts itself
 * again intervalMillis later. The owner sets running before posting tick, and clearing it ends the
 * loop after the next run.
 */
package com.syvivel.lagujihanaudy;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every intervalMillis on the main thread while running is set. The owner posts tick
 * to start it and removes it to stop it.
 */
final class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long intervalMillis = 500L;
    final Runnable tick;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
