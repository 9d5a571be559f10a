package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.rework.jars.utils.LRU;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the most recent sources up to the LRU size; byUrl mirrors the LRU contents.
 */
public class SourceCache {
    private final LRU<String> cache;
    private final Set<String> byUrl = new HashSet<>();

    public SourceCache(final int size) {
        this.cache = new LRU<>(size, byUrl::add, byUrl::remove);
    }

    // return true if the source is new and has been added into the cache
    public synchronized boolean add(final String source) {
        // A source that was evicted earlier counts as new again.
        if(cache.contains(source)) return false; // nothing to do, the source is already in cache

        cache.put(source);

        return true;
    }
}
