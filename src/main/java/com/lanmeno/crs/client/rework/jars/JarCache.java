/*
 * Keeps JarAccess entries in an LRU of the given size and mirrors them in four hash maps keyed by
 * path, hash, URL string and source, so a JAR can be found by any of these keys. The LRU is handed
 * two callbacks: the first adds a JarAccess to each map whose key it has, the second takes it out
 * again. The lookup methods answer from the maps alone, and isKnown tries them in turn.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.rework.jars.utils.LRU;
import com.lanmeno.crs.util.logging.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"ReturnOfInnerClass", "ClassHasNoToStringMethod", "NestedMethodCall", "BooleanMethodIsAlwaysInverted"})
public class JarCache {
    final Logger logger = Logger.getLogger(getClass());

    private final Map<String, JarAccess> fromCacheByPath;
    private final Map<String, JarAccess> fromCacheByHash;
    private final Map<String, JarAccess> fromCacheByURL;
    private final Map<String, JarAccess> fromCacheBySource;
    // Holds the entries themselves; the four maps change only inside its two callbacks.
    private final LRU<JarAccess>                 lruJarAccess;

    { // instance initializer
        fromCacheByPath = new HashMap<>();
        fromCacheByHash = new HashMap<>();
        fromCacheByURL = new HashMap<>();
        fromCacheBySource = new HashMap<>();
    }

    public JarCache(final int size) {
        this.lruJarAccess = new LRU<JarAccess>(size, (JarAccess jarAccess) -> {
            if (jarAccess.getPath() != null) {
                fromCacheByPath.put(jarAccess.getPath(), jarAccess);
            }

            // The hash is read again on eviction, when it may have been set since; the eviction
            // removes the hash index entry only if it points at the evicted JAR.
            if (jarAccess.getHashLazy() != null) {
                fromCacheByHash.put(jarAccess.getHashLazy(), jarAccess);
            }

            if (jarAccess.getURL() != null) {
                fromCacheByURL.put(jarAccess.getURL().toString(), jarAccess);
            }

            if (jarAccess.getSource() != null) {
                fromCacheBySource.put(jarAccess.getSource(), jarAccess);
            }
        }, (JarAccess jarAccess) -> {
            // Path, URL and source entries are removed by key alone, whichever JarAccess they
            // currently map to.
            if (jarAccess.getPath() != null) {
                fromCacheByPath.remove(jarAccess.getPath());
            }

            if (jarAccess.getHashLazy() != null) {
                fromCacheByHash.remove(jarAccess.getHashLazy(), jarAccess);
            }

            if (jarAccess.getURL() != null) {
                fromCacheByURL.remove(jarAccess.getURL().toString());
            }

            if (jarAccess.getSource() != null) {
                fromCacheBySource.remove(jarAccess.getSource());
            }
        });
    }

    private JarAccess byPath(final String path) { return fromCacheByPath.get(path); }
    // A null hash counts as unknown without a map lookup.
    private JarAccess byHash(final String hash) { return hash == null ? null : fromCacheByHash.get(hash); }
    private JarAccess byURL(final URL url) { return fromCacheByURL.get(url.toString()); }
    private JarAccess bySource(final String source) { return fromCacheBySource.get(source); }

    public boolean isPathKnown(final String path) { return this.byPath(path) != null; }
    public boolean isHashKnown(final String hash) { return this.byHash(hash) != null; }
    public boolean isURLKnown(final URL url) { return this.byURL(url) != null; }
    public boolean isSourceKnown(final String source) { return this.bySource(source) != null; }

    // Checks hash, source, URL and path in that order and stops at the first hit; a JarAccess
    // counts as known when any one of its keys is indexed, even under a different entry.
    public boolean isKnown(final JarAccess ja) { return isHashKnown(ja.getHashLazy()) || isSourceKnown(ja.getSource()) || isURLKnown(ja.getURL()) || isPathKnown(ja.getPath()); }

    // The maps are not touched here; they change only through the LRU callbacks.
    public void put(final JarAccess jarAccess) {
        logger.trace("JarCache.put: %s", jarAccess);

        lruJarAccess.put(jarAccess);
    }
}
