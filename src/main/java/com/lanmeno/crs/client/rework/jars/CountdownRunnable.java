/*
 * Runs a success callback once a fixed number of completions has been counted down, or runs the
 * error callback instead once an exception has been recorded through cancel. The counter is an
 * AtomicInteger and the exception is a volatile field, so completions may be reported from
 * different threads.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.rework.jars.utils.ThrowingBiConsumer;
import com.lanmeno.crs.client.rework.jars.utils.ThrowingConsumer;

import java.util.concurrent.atomic.AtomicInteger;

public class CountdownRunnable<T, E extends Exception, E2 extends RuntimeException>{

    private final ThrowingConsumer<T, E2> onSuccess;
    private final ThrowingBiConsumer<T, E, E2> onError;
    private final AtomicInteger countdown;
    private volatile E exception = null;

    public CountdownRunnable(int count, ThrowingConsumer<T, E2> onSuccess, ThrowingBiConsumer<T, E, E2> onError) {
        this.onSuccess = onSuccess;
        this.onError = onError;
        this.countdown = new AtomicInteger(count);
    }

    public void cancel(T context, E exception) throws E2 {
        // Storing the exception first routes this call, and every later call, to onError without
        // touching the counter.
        this.exception = exception;
        runOrDecrement(context);
    }

    public void runOrDecrement(T context) throws E2 {

        if (exception != null) {
            onError.accept(context, exception);
            return;
        }

        // Only the call that takes the counter from 1 to 0 runs onSuccess; with count 3 that is
        // the third call. A counter created at 0 goes negative and never fires.
        if (countdown.decrementAndGet() == 0) {
            onSuccess.accept(context);
        }
    }

    public ThrowingBiConsumer<T, E, E2> getOnError() {
        return onError;
    }
}
