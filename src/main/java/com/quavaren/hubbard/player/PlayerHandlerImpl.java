/*
 * Adapts an Android Handler to PlayerHandler, so that scheduling a runnable again replaces any
 * pending run of it.
 */
package com.quavaren.hubbard.player;

import android.os.Handler;

public class PlayerHandlerImpl implements PlayerHandler {
    private final Handler _handler;

    public PlayerHandlerImpl(Handler handler) {
        _handler = handler;
    }

    @Override
    public void runDelayed(Runnable runnable, long delayMillis) {
        // Removing first means a second schedule of the same runnable moves its run instead of
        // queuing two.
        _handler.removeCallbacks(runnable);
        _handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void cancel(Runnable runnable) {
        _handler.removeCallbacks(runnable);
    }
}
