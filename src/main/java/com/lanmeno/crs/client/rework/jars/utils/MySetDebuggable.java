/*
 * An identity-based synchronized set that, when the jar-loading debug switch is on, also keeps the
 * stack trace of each add, so dump can list elements added but not yet removed. Set results and
 * size come from the delegate alone; the trace map is only bookkeeping.
 */
package com.lanmeno.crs.client.rework.jars.utils;

import com.lanmeno.crs.util.logging.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A special debug wrapper for an identity-based {@link java.util.Set}.
 */
public final class MySetDebuggable<T> {

    private static final Logger logger = Logger.getLogger(MySetDebuggable.class);

    private final Map<T, StackTrace> map = Collections.synchronizedMap(new IdentityHashMap<>());
    private final Set<T> delegate;

    private final String name;

    public MySetDebuggable(String name) {
        // Membership uses ==, so equal but distinct elements are separate members.
        this.delegate = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
        this.name = name;
    }

    public boolean add(final T t) {
        if (com.lanmeno.crs.client.Tweaks.DEBUG_JARLOAD) {
            final StackTrace stackTrace = StackTrace.get();
            logger.trace("[%s] add: (%s); stack=(%s)", name, Utils.toStringWithIdentityHash(t), stackTrace);
            map.put(t, stackTrace);
        }
        return delegate.add(t);
    }

    public boolean remove(final T t) {
        if (com.lanmeno.crs.client.Tweaks.DEBUG_JARLOAD) {
            final StackTrace stackTrace = StackTrace.get();
            // map.remove runs as a log argument, so the record is dropped even if trace output is
            // off; the message shows the trace from the add, or null if none was recorded.
            logger.trace("[%s] remove: (%s) => (%s), from: (%s)", name, Utils.toStringWithIdentityHash(t), map.remove(t), stackTrace);
        }
        return delegate.remove(t);
    }

    public int size() {
        return delegate.size();
    }

    public void dump() {
        if (!com.lanmeno.crs.client.Tweaks.DEBUG_JARLOAD) {
            return;
        }
        logger.trace("[%s] MySetDebuggable: dump[size=%d]", name, map.size());
        for (final Object key : new HashSet<>(map.keySet())) {
            logger.trace("[%s] Not removed atomic long: (%s) => (%s)", name, Utils.toStringWithIdentityHash(key), map.get(key));
        }
    }
}
