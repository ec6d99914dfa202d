/*
 * Schedules a runnable after a delay and cancels a pending one.
 */
package com.quavaren.hubbard.player;

public interface PlayerHandler {
    void runDelayed(Runnable runnable, long delayMillis);
    void cancel(Runnable runnable);
}
