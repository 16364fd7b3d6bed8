/*
 * Polls a condition while letting both the main looper and background threads progress, and fails
 * the test if the condition never holds.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, its clock going on with real time, until the background work the test waits for has shown its result. */
public final class Wait {
    public static void until(BooleanSupplier done) throws InterruptedException {
        // Each of up to 500 rounds moves the looper clock 20 ms on to run posted callbacks, then
        // sleeps 20 ms of real time so background threads can finish; about 10 seconds of sleep in
        // all.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // One last check after the final round, so a condition met during the last sleep still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
