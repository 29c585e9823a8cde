package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

public class CommandTaskTest {
    /** Waits for the command queue, which runs on the SDK's thread pool, to reach the condition. */
    public static void awaitTrue(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
