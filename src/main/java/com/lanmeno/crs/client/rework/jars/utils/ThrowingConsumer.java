/*
 * One-argument consumer whose accept may throw a checked E.
 */
package com.lanmeno.crs.client.rework.jars.utils;

public interface ThrowingConsumer< T, E extends Throwable > {
    void accept(T t) throws E;
}
