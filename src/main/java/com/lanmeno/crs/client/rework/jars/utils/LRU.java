package com.lanmeno.crs.client.rework.jars.utils;

import com.lanmeno.crs.util.logging.Logger;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Keeps the size most recently put items. onAdd is called for an item that was not held yet,
 * onRemove for each item that is evicted.
 */
public class LRU<T> {

    private static final Logger logger = Logger.getLogger(LRU.class);
    private static final AtomicLong evicted = new AtomicLong();

    private final int size;
    private final Consumer<T> onAdd;
    private final Consumer<T> onRemove;
    private final LinkedHashSet<T> items = new LinkedHashSet<>();

    public LRU(int size, Consumer<T> onAdd, Consumer<T> onRemove) {
        this.size = size;
        this.onAdd = onAdd;
        this.onRemove = onRemove;
    }

    public synchronized void put(T item) {
        if (items.remove(item)) {
            items.add(item); // now the most recent one
            return;
        }
        items.add(item);
        onAdd.accept(item);
        final Iterator<T> eldest = items.iterator();
        while (items.size() > size) {
            final T removed = eldest.next();
            eldest.remove();
            evicted.incrementAndGet();
            onRemove.accept(removed);
        }
    }

    public synchronized boolean contains(T item) {
        return items.contains(item);
    }

    public static void dump() {
        logger.debug("LRU evicted items: %d", evicted.get());
    }
}
