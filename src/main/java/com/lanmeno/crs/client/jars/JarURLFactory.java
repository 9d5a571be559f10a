/*
 * Builds a jar: URL for a class source, returning null for sources already recorded in a
 * SourceCache and for jars belonging to the running JVM's own runtime. The set of runtime jars is
 * computed once, when the class is initialized, from the java.home and java.specification.version
 * system properties. createURL normalizes the source, extracts its container path, and prefers a
 * jar:file: URL when that path exists on disk, otherwise the normalized form; a string that is not
 * a valid URL also gives null.
 */
package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.rework.jars.SourceCache;
import com.lanmeno.crs.runtime.utils.KnownRuntimeContainers;
import com.lanmeno.crs.runtime.utils.URLHelper;
import com.lanmeno.crs.util.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public class JarURLFactory {
    private final static Logger logger = Logger.getLogger(JarURLFactory.class);

    /**
     * The constructor has no state to set up; it only dumps the known runtime jars when jar-load
     * debugging is enabled.
     */
    public JarURLFactory() {
        if (Tweaks.DEBUG_JARLOAD) {
            for (String s: knownVmJars)
                logger.trace("known jar = %s", s);
        }
    }

    private static Set<String> initKnownVmJars() {
        return KnownRuntimeContainers.get(System.getProperty("java.home"), System.getProperty("java.specification.version"));
    }

    /**
     * Static field, so the runtime-jar set is built once and shared by all callers.
     */
    private static final Set<String> knownVmJars = initKnownVmJars();

    public static boolean isVmKnownJar(String containerId) {
        return knownVmJars.contains(containerId);
    }

    public static URL createURL(String source, SourceCache sourceCache) {
        if (source == null) {
            return null;
        }

        String prefix = URLHelper.toNormalizedJarURL(source);
        // A null cache disables the check; when add returns false the source is not turned into a
        // URL.
        if (sourceCache != null && !sourceCache.add(prefix)) {
            return null;
        }

        String containerId = URLHelper.extractContainerPathFromURL(prefix);
        if (isVmKnownJar(containerId)) {
            logger.trace("Skip VM JAR reporting: source(%s) containerId(%s)", source, containerId);
            return null;
        } else {
            File f = new File(containerId);
            if (f.exists()) {
                // An existing local container is rebuilt as a file-based jar URL, e.g. containerId
                // "/opt/lib/a.jar" gives "jar:file:/opt/lib/a.jar!/".
                return toURL("jar:file:" + containerId + "!/");
            } else {
                return toURL(prefix);
            }
        }
    }

    /**
     * Same as the two-argument form but with no SourceCache, so repeated sources are not filtered.
     */
    static URL createURL(String source) {
        return createURL(source, null);
    }

    private static URL toURL(String source) {
        try {
            return new URL(source);
        } catch (MalformedURLException ex) {
            // The RuntimeException is created only so the debug log carries the caller's stack
            // trace; nothing is thrown.
            logger.debug("Failed to convert source(%s) to url (stacktrace: %s)",
                    source, new RuntimeException("debug stacktrace"));
            return null;
        }
    }
}
