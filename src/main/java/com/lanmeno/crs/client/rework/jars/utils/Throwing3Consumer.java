/*
 * Three-argument consumer whose accept may throw a checked E.
 */
package com.lanmeno.crs.client.rework.jars.utils;

public interface Throwing3Consumer< T, U, F, E extends Throwable > {
    void accept(T t, U u, F f) throws E;
}
