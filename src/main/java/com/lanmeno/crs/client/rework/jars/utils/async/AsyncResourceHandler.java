/*
 * One link in an AsyncPipeline chain: it holds the value it received, a user-set finalizer and
 * error handler, and an allocator that decides what happens next. accept stores the value and runs
 * the allocator, whose return becomes inner. Any exception there cancels the handler, which
 * notifies error handlers from this link back to the first and then finalizes those same links.
 * Finalization also walks outward, running each finalizer at most once, so later steps release
 * their resources before earlier ones.
 */
package com.lanmeno.crs.client.rework.jars.utils.async;

import com.lanmeno.crs.client.rework.jars.utils.Utils;
import com.lanmeno.crs.util.logging.Logger;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

public class AsyncResourceHandler<T> {

    private final static Logger logger = Logger.getLogger(AsyncPipeline.class);

    /**
     * Shared by all handlers; counts cancellations that reach the first link when it has no error
     * handler, plus exceptions thrown by error handlers or finalizers.
     */
    private final static AtomicLong unhandledExceptionsCounter = new AtomicLong();

    private T obj = null;
    private final AsyncPipeline<T> pipeline;
    /**
     * outer points toward the first handler and inner toward the last; cancel and finalize follow
     * outer, accept follows inner.
     */
    AsyncResourceHandler<T> outer = null;
    AsyncResourceHandler<T> inner = null;

    public Consumer<Exception> errorHandler = null;
    public Runnable finalizer = null;
    public Function<AsyncResourceHandler<T>, AsyncResourceHandler<T>> allocator = null;

    volatile boolean finalized = false;
    volatile Exception exception;

    AsyncResourceHandler(final AsyncPipeline<T> pipeline) {
        this.pipeline = pipeline;
    }

    public T getObject() {
        return obj;
    }

    public AsyncResourceHandler<T> next() {
        return inner;
    }

    public static void dump(){
        logger.trace("unhandled exceptions: %d", unhandledExceptionsCounter.get());
    }

    /**
     * Records e on this link and each outer one, so their later accept calls return at once. An
     * exception from an error handler is logged and counted and does not stop the walk.
     */
    private synchronized void cancelImpl(final Exception e) {
        if (outer == null) {
            logger.debug("on(%s) cancel(%s) obj(%s)", Utils.toStringWithIdentityHash(this), e, Utils.toStringWithIdentityHash(obj));
            if (errorHandler == null) {
                unhandledExceptionsCounter.incrementAndGet();
            }
        }
        this.exception = e;
        if (errorHandler != null) {
            try {
                errorHandler.accept(exception);
            } catch (Throwable t) {
                logger.debug("Exception during finalizer: on(%s) obj(%s) exception(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj), t);
                unhandledExceptionsCounter.incrementAndGet();
            }
        }
        if (outer != null) {
            outer.cancelImpl(e);
        }
    }

    /**
     * Every error handler on the path runs before any finalizer, because finalize starts only
     * after cancelImpl has reached the first link.
     */
    public void cancel(final Exception e) {
        cancelImpl(e);
        finalize();
    }

    @Override
    public synchronized void finalize() {
        if (com.lanmeno.crs.client.Tweaks.DEBUG_ASYNC_UTILS) {
            logger.trace("on(%s) finalize: obj(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj));
        }
        // Repeated calls, e.g. from a cancel and from the terminal handler, return here before
        // reaching the finalizer or the outer links.
        if (finalized) {
            return;
        }
        finalized = true;
        if (finalizer != null) {
            try {
                finalizer.run();
            } catch (Throwable t) {
                logger.debug("Exception during finalizer: on(%s) obj(%s) exception(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj), t);
                unhandledExceptionsCounter.incrementAndGet();
            }
        }
        if (outer != null) {
            outer.finalize();
        }
    }

    public void accept(final T t) {
        if (com.lanmeno.crs.client.Tweaks.DEBUG_ASYNC_UTILS) {
            logger.trace("on(%s) accept: obj(%s) => t(%s)", Utils.toStringWithIdentityHash(this), Utils.toStringWithIdentityHash(obj), Utils.toStringWithIdentityHash(t));
        }
        if (finalized) {
            return;
        }
        if (exception != null) {
            return;
        }
        try {
            obj = t;
            if (allocator != null) {
                // Steps return next() unchanged; the terminal handler and notNull return null.
                inner = allocator.apply(this);
            } else {
                finalize();
            }
        } catch (Exception e) {
            // Only Exception is caught; an Error from the allocator reaches whoever called accept.
            cancel(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "@" + System.identityHashCode(this) + "[" +
                "pipeline=" + Utils.toStringWithIdentityHash(pipeline) +
                ", obj=" + ((obj == null) ? null : obj.getClass().getName() + "@" + System.identityHashCode(obj)) +
                ']';
    }
}
