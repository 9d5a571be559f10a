/*
 * Runnable counterpart whose run may throw a checked exception E.
 */
package com.lanmeno.crs.client.rework.jars.utils;

public interface ThrowingRunnable< E extends Throwable > {
    void run() throws E;
}
