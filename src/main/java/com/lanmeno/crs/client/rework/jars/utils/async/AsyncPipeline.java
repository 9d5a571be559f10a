/*
 * Builds a chain of AsyncResourceHandlers. first supplies the value, each next or step appends a
 * handler, and start appends a terminal handler and feeds null into the first. Each built-in
 * allocator passes the value to the following handler right away, so the whole chain runs on the
 * calling thread, or on the executor for start(ExecutorService). Reaching the terminal handler
 * finalizes every handler from the last back to the first.
 */
package com.lanmeno.crs.client.rework.jars.utils.async;

import com.lanmeno.crs.util.logging.Logger;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class AsyncPipeline<T> {

    private final static Logger logger = Logger.getLogger(AsyncPipeline.class);

    private AsyncResourceHandler<T> first = null;
    private AsyncResourceHandler<T> last = null;

    private AsyncPipeline() {
    }

    public static <T> AsyncPipeline<T> first(Supplier<T> supplier) {
        final AsyncPipeline<T> self = new AsyncPipeline<>();
        final AsyncResourceHandler<T> first = new AsyncResourceHandler<>(self);
        // The null passed in by start is ignored; the supplier's value goes to the following
        // handler instead.
        first.allocator = (t) -> {
            assert t.getObject() == null;
            t.next().accept(supplier.get());
            return t.next();
        };
        self.first = first;
        self.last = first;
        return self;
    }

    public AsyncPipeline<T> next(Function<AsyncPipeline<T>, Function<AsyncResourceHandler<T>, AsyncResourceHandler<T>>> allocatorFunction) {
        final AsyncResourceHandler<T> next = new AsyncResourceHandler<>(this);
        AsyncResourceHandler<T> current = last;
        next.allocator = allocatorFunction.apply(this);
        last = next;
        next.outer = current;
        current.inner = next;
        return this;
    }

    public AsyncPipeline<T> step(Consumer<AsyncResourceHandler<T>> consumer) {
        // The consumer runs before the value is passed on, so it can set this handler's finalizer
        // and errorHandler first.
        next(pipeline -> t -> {
            consumer.accept(t);
            if (com.lanmeno.crs.client.Tweaks.DEBUG_ASYNC_UTILS) {
                if (t.errorHandler != null) {
                    final Consumer<Exception> old = t.errorHandler;
                    t.errorHandler = (e) -> {
                        logger.trace("errorHandler.accept(%s) context (%s)", e, t.getObject());
                        old.accept(e);
                    };
                }
            }
            t.next().accept(t.getObject());
            return t.next();
        });
        return this;
    }

    public void start() {
        next(pipeline -> t -> {
            t.finalize();
            return null;
        });
        first.accept(null);
    }

    public void start(ExecutorService executorService) {
        next(pipeline -> t -> {
            t.finalize();
            return null;
        });
        executorService.submit(() -> first.accept(null));
    }

    /**
     * A null value ends the chain here: this handler and the earlier ones are finalized, and later
     * ones never receive anything.
     */
    public static <T> Function<AsyncResourceHandler<T>, AsyncResourceHandler<T>> notNull(AsyncPipeline<T> p) {
        return t -> {
            if (t.getObject() == null) {
                t.finalize();
                return null;
            }
            t.next().accept(t.getObject());
            return t.next();
        };
    }

}
