/*
 * Captures the current thread's stack when created and renders it as one bracketed,
 * comma-separated line for log messages.
 */
package com.lanmeno.crs.client.rework.jars.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StackTrace {

    private final StackTraceElement[] stack;

    private StackTrace() {
        stack = Thread.currentThread().getStackTrace();
    }

    public static StackTrace get() {
        return new StackTrace();
    }

    @Override
    public String toString() {
        return "[" + Arrays.stream(stack).map(e -> Objects.toString(e)).collect(Collectors.joining(", ")) + "]";
    }
}
