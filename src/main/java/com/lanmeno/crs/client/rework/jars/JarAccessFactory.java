/*
 * Builds JarAccess objects for JAR sources, skipping any JAR the shared JarCache already holds by
 * path, URL or source string, and reporting nested JARs through their outermost container. The
 * three synchronized public create overloads pick an InitiatedBy value and go through createSafe,
 * which requires a URL and opens the JarFile through a JarURLConnection when none is passed. The
 * private create then does the duplicate check, the container rewrite and the cache insert.
 * calculateJarShortDigest reads a JarAccess through its input stream and hashes it with a per-call
 * clone of the digest given to the constructor.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.rework.jars.utils.Utils;
import com.lanmeno.crs.jar.ZipTools;
import com.lanmeno.crs.runtime.utils.URLHelper;
import com.lanmeno.crs.util.logging.Logger;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;

/**
 * Create and cache jarAccess-es
 */
public class JarAccessFactory {
    final Logger logger = Logger.getLogger(getClass());

    /**
     * Shared by every JarAccess this factory makes; new entries go in only through the private
     * create, and isKnown and getCache expose it to callers.
     */
    private final JarCache cache;
    private final ZipTools zipTools;
    /**
     * Serves only as a prototype: each digest calculation clones it, so two calculations never
     * feed one MessageDigest state.
     */
    private final MessageDigest digest;

    public JarAccessFactory(int cacheSize, ZipTools zipTools, MessageDigest digest) {
        this.cache = new JarCache(cacheSize);
        this.zipTools = zipTools;
        this.digest = digest;
    }
    public boolean hardstop() {
        return false;
    }

    public boolean isKnown(JarAccess ja) { return this.cache.isKnown(ja); }
    public JarCache getCache() { return this.cache; }

    public static class JarAccessReference {
        final String path;
        final String hash;
        public JarAccessReference(final String path, final String hash) {
            this.path = path;
            this.hash = hash;
        }
    }

    /**
     * Returns null rather than throwing when the JAR is already cached, so callers must expect
     * null for duplicates. Any failure while rewriting a nested JAR comes out as a
     * RuntimeException naming the jar, URL, source and path.
     */
    @SuppressWarnings("Duplicates")
    private JarAccess create(JarFile jar, JarSource source, JarAccess.InitiatedBy initiatedBy) {
        URL url = source.getUrl();
        String sUrl = url.toString();
        String path = jar != null ? jar.getName() : null;

        if (Tweaks.DEBUG_JARLOAD) {
            logger.trace("create jarAccess from: (jar=%s, url=%s, path=%s, source=%s, initiatedBy=%s)",
                    Utils.toStringWithIdentityHash(jar), url, path, sUrl, initiatedBy);
        }

        // The source index is probed with the URL string, so this hits when a cached JarAccess
        // recorded that same string as its source; path is null when no JarFile could be opened.
        if (cache.isPathKnown(path) || cache.isURLKnown(url) || cache.isSourceKnown(sUrl)) {
            logger.trace("Skip already known JAR reporting: %s (path: %s, source: %s, jar: %s)",
                    url, path, sUrl, Utils.toStringWithIdentityHash(jar));
            return null;
        }

        try {
            // For nested jars, report the outermost container jar instead.
            if (!ZipTools.isJDKNative(jar)) {
                // The regex cuts from the first "!/" to the end, so for example a container path
                // of /a/app.jar!/lib/x.jar becomes /a/app.jar.
                path = URLHelper.extractContainerPathFromURL(url.toString()).replaceAll("!/.*$", "");

                // The rebuilt jar:file URL makes the recursive call check the cache against the
                // container's own URL and source string.
                url = new URL("jar:file:" + path + "!/");
                sUrl = url.toString();
                // The false argument turns signature verification off for the reopened container.
                jar = new JarFile(path, false);
                JarSource js = new JarSource.Builder()
                        .fromUrl(url)
                        .build();

                if (js != null) {
                    // The recursion ends because the rebuilt JarFile is expected to count as JDK
                    // native on the second pass. The container is closed again when no JarAccess
                    // is made of it.
                    JarAccess containerAccess = null;
                    try {
                        containerAccess = create(jar, js, initiatedBy);
                    } finally {
                        if (containerAccess == null) {
                            jar.close();
                        }
                    }
                    // The container's JarAccess is returned in place of one for the nested JAR,
                    // and it is null when the container is already cached.
                    return containerAccess;
                } else {
                    throw new RuntimeException("Failed creating jarAccess jar=" + Utils.toStringWithIdentityHash(jar)
                            + ", url=" + url + ", source=" + sUrl + ", path=" + path);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed creating jarAccess jar=" + Utils.toStringWithIdentityHash(jar)
                    + ", url=" + url + ", source=" + sUrl + ", path=" + path, e);
        }

        if (Tweaks.DEBUG_JARLOAD) {
            logger.trace("before creating jarAccess: %s, %s, %s, %s, %s", this,
                    Utils.toStringWithIdentityHash(jar), url, path, sUrl, initiatedBy);
        }

        // Indexed at once, so a later request for the same JAR is stopped by the duplicate check
        // above.
        JarAccess jarAccess = new JarAccess(this, jar, source, path, initiatedBy);
        cache.put(jarAccess);

        if (Tweaks.DEBUG_JARLOAD) {
            logger.trace("created jarAccess: %s", jarAccess);
        }

        return jarAccess;
    }

    /**
     * Rejects a source without a URL, and when no JarFile is given opens one from the URL; a
     * failed open leaves jar null, so create then works with a null path.
     */
    private JarAccess createSafe(JarFile jar, JarSource source, JarAccess.InitiatedBy initiatedBy) {
        URL url = source.getUrl();
        if (url == null) {
            throw new RuntimeException("URL in JarSource can not be null");
        }

        if (jar == null) {
            jar = getJar(url);
        }

        return create(jar, source, initiatedBy);
    }

    /**
     * The cast needs a jar: URL; any failure, the cast included, is logged at debug level and
     * turns into null.
     */
    private JarFile getJar(URL url) {
        try {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            return connection.getJarFile();
        } catch (Exception e) {
            logger.debug("Failed to get jar file by url='%s', e='%s'", url, e);
        }
        return null;
    }

    /**
     * The public overloads are synchronized on the factory, so for callers using them the
     * duplicate check in create and the cache insert that follows run as one step.
     */
    public synchronized JarAccess create(JarSource source, JarFile jar) {
        // The origin is JDK_NATIVE_LOADING when ZipTools treats the passed JarFile as JDK native,
        // otherwise OTHER.
        return createSafe(jar, source, ZipTools.isJDKNative(jar)
                ? JarAccess.InitiatedBy.JDK_NATIVE_LOADING : JarAccess.InitiatedBy.OTHER);
    }

    /**
     * Without a JarFile the origin is CLASS_LOADING and createSafe opens the JAR from the source's
     * URL.
     */
    public synchronized JarAccess create(JarSource source) {
        return createSafe(null, source, JarAccess.InitiatedBy.CLASS_LOADING);
    }

    public synchronized JarAccess create(JarSource source, JarAccess.InitiatedBy initiatedBy) {
        return createSafe(null, source, initiatedBy);
    }

    /**
     * Returns null when ZipTools yields no digest; any exception, including an IOException from
     * reading or a failed clone, is logged and rethrown wrapped in RuntimeException.
     */
    ZipTools.JarShortDigest calculateJarShortDigest(JarAccess jarAccess) throws IOException {
        try {
            // The lambda cannot assign a local variable, so its result comes out through this
            // holder, which stays null if withInputStream never runs the callback.
            AtomicReference<ZipTools.JarShortDigest> reference = new AtomicReference<>();
            jarAccess.withInputStream(in -> {
                reference.set(zipTools.getDigest((MessageDigest) this.digest.clone(), jarAccess.getURL(), jarAccess.getJarFile(), in));
            });

            ZipTools.JarShortDigest digest = reference.get();
            logger.trace("jar central directory signature calculated jar=%s, url=%s, digest=%s",
                    jarAccess.getJarFile(), jarAccess.getURL(), digest);

            if (digest == null) {
                return null;
            }

            // Both debug flags must be on for the hashes to be printed to standard output.
            if (Tweaks.DEBUG_JARLOAD && Tweaks.TRACE_CD_CONTENT) {
                // Extract jar "equality" markers:
                String cdHash = com.lanmeno.crs.client.Utils.encodeToStringOrNull(digest.getCentralDirectoryHash());
                String manHash = com.lanmeno.crs.client.Utils.encodeToStringOrNull(digest.getManifestHash());

                System.out.println(">>> notifyJarLoad url=" + jarAccess.getURL() + "\n" +
                        "jar=" + jarAccess.getJarFile() + "\n" +
                        "centralDirectoryHashString=" + cdHash + "\n" +
                        "manifestHashString=" + manHash);
            }

            return digest;
        } catch (Exception e) {
            logger.error("Failed to calculate jar digest, due to exception=", e);
            throw new RuntimeException(e);
        }
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccessFactory.class);
    }
}
