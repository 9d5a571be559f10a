/*
 * Turns a URL into an open JarFile paired with the URL it was actually opened from. createJarFile
 * picks a route by protocol: protocols starting with "http" go through a jar: URL connection, jar:
 * URLs whose inner file is a readable local file are opened directly, other jar: URLs go through a
 * JarURLConnection, and every other protocol is treated as a file URL. sanitizeURL strips the
 * trailing "!/" of a jar: URL so that it can become a File. Inputs that are not a usable jar give
 * null, while I/O errors from opening connections propagate to the caller.
 */
package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipError;
import java.util.zip.ZipException;

public class JarFileFactory {
    /**
     * Immutable pair returned by the factory; the URL can differ from the caller's input, being
     * the jar:-wrapped URL for http sources and the sanitized URL for file sources.
     */
    public static class JarFileDescriptor {
        private final URL url;
        private final JarFile jarFile;

        public JarFileDescriptor(final URL urlIn,
                                 final JarFile jarFileIn) {
            this.url = urlIn;
            this.jarFile = jarFileIn;
        }

        public URL getUrl() {
            return url;
        }

        public JarFile getJarFile() {
            return jarFile;
        }
    }

    private static final Logger logger = Logger.getLogger(JarFileFactory.class);

    /**
     * True only when the sanitized URL maps to an existing, readable regular file; e.g.
     * jar:file:/a/b.jar!/ is sanitized to file:/a/b.jar and that file is checked. A URL that
     * cannot be sanitized, or one that File(URI) rejects (such as a non-file scheme), gives false
     * instead of an exception.
     */
    private static boolean isLocalFile(final URL url) {
        try {
            final URL sanitizedUrl = sanitizeURL(url);
            if (sanitizedUrl == null) {
                return false;
            }
            final File file = new File(sanitizedUrl.toURI());
            return file.isFile() && file.canRead();
        } catch (IllegalArgumentException | URISyntaxException ex) {
            return false;
        }
    }

    public static JarFileDescriptor createJarFile(final URL url) throws IOException {
        // startsWith("http") matches both http and https.
        if (url.getProtocol().startsWith("http")) {
            return createJarFileFromHttp(url);
        } else if (url.getProtocol().equals("jar")) {
            // A jar: URL backed by a local file is opened as a plain file, so no URL connection is
            // needed.
            if (isLocalFile(url)) {
                return createJarFileFromFile(url);
            }
            return createJarFileFromJar(url);
        } else {
            return createJarFileFromFile(url);
        }
    }

    private static JarFileDescriptor createJarFileFromJar(final URL url) throws IOException {
        // Only a URL that names a whole jar (its path ends in ".jar!/") is handled; a URL pointing
        // at an entry inside a jar gives null, as does a connection that is not a
        // JarURLConnection.
        if (!url.getPath().endsWith(".jar!/")) {
            return null;
        }

        final URLConnection connection = url.openConnection();
        if (connection instanceof JarURLConnection) {
            final JarFile jarFile = ((JarURLConnection) connection).getJarFile();
            return new JarFileDescriptor(url, jarFile);
        }

        return null;
    }

    private static JarFileDescriptor createJarFileFromHttp(final URL url) throws IOException {
        // The http URL is prefixed with "jar:" and gets "!/" appended unless it already ends with
        // it, so the JDK jar protocol handler fetches the remote archive.
        String path = "jar:" + url;
        if (!path.endsWith("!/")) {
            path = path + "!/";
        }

        final URL httpJarURL = new URL(path);
        // Cast to the JDK-internal jar connection class; the returned descriptor carries the jar:
        // URL built above, not the original http URL.
        final sun.net.www.protocol.jar.JarURLConnection jarURLConnection =
                (sun.net.www.protocol.jar.JarURLConnection) httpJarURL.openConnection();
        return new JarFileDescriptor(httpJarURL, jarURLConnection.getJarFile());
    }

    private static JarFileDescriptor createJarFileFromFile(final URL url) throws IOException {
        final URL sanitizedUrl = sanitizeURL(url);
        if (sanitizedUrl == null) {
            logger.trace("Can not sanitize URL %s", url);
            return null;
        }

        final File file;
        try {
            // File(URI) throws IllegalArgumentException for URIs that are not hierarchical file
            // URIs; that case is logged and gives null.
            file = new File(sanitizedUrl.toURI());
        } catch (IllegalArgumentException | URISyntaxException ex) {
            logger.debug("Cannot create file from URL %s", url);
            return null;
        }

        if (file.isFile() && file.canRead()) {
            try {
                // Opened with verification disabled; a corrupt archive (ZipError or ZipException)
                // gives null, but other IOExceptions propagate.
                final JarFile jarFile = new JarFile(file, false);
                return new JarFileDescriptor(sanitizedUrl, jarFile);
            } catch (final ZipError | ZipException ex) {
                logger.debug("Cannot open jar file %s: %s", file, ex);
                return null;
            }
        } else {
            // The trace records whether the file is a directory, exists but is not a regular file,
            // or does not exist.
            logger.trace("Expected jar on URL " + url + " (sanitized=" + sanitizedUrl + "): " +
                    "but corresponding file %s.", (file.exists())? (file.isDirectory()?"is directory":"is not normal file") : "does not exist");
            return null;
        }
    }

    /**
     * Tries the source as a URL first and falls back to treating it as a file path; e.g.
     * "/opt/x.jar" has no protocol, so new URL fails and the result is the file: URL of that path.
     * Null only when both attempts throw.
     */
    public static URL getURLbySource(String source) {
        URL url = null;
        try {
            url = new URL(source);
        } catch (Exception e) {
            try {
                File file = new File(source);
                url = file.toURI().toURL();
            } catch (Exception ex) {
                logger.trace("Source '%s', is not valid file or URL: %s ; %s", source, e, ex);
                return null;
            }
        }
        return url;
    }

    // This method removes the !/ from the end of url
    private static URL sanitizeURL(final URL url) {
        // Non-jar URLs are returned unchanged.
        if (!url.getProtocol().equals("jar")) {
            return url;
        }

        final String path = url.getPath();
        // For jar:file:/a/b.jar!/ the path is "file:/a/b.jar!/", which becomes file:/a/b.jar; a
        // jar: URL naming an entry (path not ending in "!/") is unsupported and gives null.
        if (path.endsWith("!/")) {
            final String newPath = path.substring(0, path.length() - 2);
            try {
                return new URL(newPath);
            } catch (final MalformedURLException ex) {
                logger.warning("malformed URL with jar: scheme: %s", newPath);
                return null;
            }
        }

        logger.warning("unsupported URL with jar: scheme: %s", path);
        return null;
    }
}
