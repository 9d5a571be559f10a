/*
 * Two-argument consumer whose accept may throw a checked E.
 */
package com.lanmeno.crs.client.rework.jars.utils;

public interface ThrowingBiConsumer< T, U, E extends Throwable > {
    void accept(T t, U u) throws E;
}
