/*
 * Wraps an AtomicLong counter so that, when the jar-loading debug switch is on, each increment
 * records the object it was made for with the stack trace of the call, and a decrement for that
 * object clears the record. dump then lists objects whose increment was never matched. The counter
 * value changes the same way whether or not debugging is on; the object argument only keys the
 * bookkeeping.
 */
package com.lanmeno.crs.client.rework.jars.utils;

import com.lanmeno.crs.util.logging.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A special debug wrapper for {@link java.util.concurrent.atomic.AtomicLong}.
 * All debug operations are guarded with {@link com.lanmeno.crs.client.Tweaks#DEBUG_JARLOAD} constant.
 */
public final class MyAtomicLongDebuggable {

    private static final Logger logger = Logger.getLogger(MyAtomicLongDebuggable.class);

    /**
     * Keyed by identity, so distinct but equal objects are tracked apart. A second increment for
     * the same object replaces its earlier trace, so one decrement then clears it.
     */
    private final Map<Object, StackTrace> map = Collections.synchronizedMap(new IdentityHashMap<>());
    private final AtomicLong delegate;

    private final String name;

    public MyAtomicLongDebuggable(String name) {
        this.delegate = new AtomicLong();
        this.name = name;
    }

    public Long incrementAndGet(final Object object) {
        if (com.lanmeno.crs.client.Tweaks.DEBUG_JARLOAD) {
            final StackTrace stackTrace = StackTrace.get();
            logger.trace("[%s] incrementAndGet: (%s); stack=(%s)", name, Utils.toStringWithIdentityHash(object), stackTrace);
            map.put(object, stackTrace);
        }
        return delegate.incrementAndGet();
    }

    public Long decrementAndGet(final Object object) {
        if (com.lanmeno.crs.client.Tweaks.DEBUG_JARLOAD) {
            final StackTrace stackTrace = StackTrace.get();
            logger.trace("[%s] decrementAndGet: (%s) => (%s), from: (%s)", name, Utils.toStringWithIdentityHash(object), map.get(object), stackTrace);
            // A null from remove means no increment was recorded for this object, e.g. a second
            // decrement; the counter is still decremented below.
            if (null == map.remove(object)) {
                logger.debug("[%s] requested not scheduled decrementAndGet: (%s) => (%s), from: (%s)", name, Utils.toStringWithIdentityHash(object), map.get(object), stackTrace);
            }
        }
        return delegate.decrementAndGet();
    }

    public Long get() {
        return delegate.get();
    }

    public void dump() {
        if (!com.lanmeno.crs.client.Tweaks.DEBUG_JARLOAD) {
            return;
        }
        logger.trace("[%s] MyAtomicLongDebuggable: dump[size=%d]", name, map.size());
        // Keys are copied before the loop so it does not iterate the live synchronized map.
        for (final Object key : new HashSet<>(map.keySet())) {
            logger.trace("[%s] Not decremented atomic long: (%s) => (%s)", name, Utils.toStringWithIdentityHash(key), map.get(key));
        }
    }
}
