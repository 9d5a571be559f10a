package com.lanmeno.crs.runtime.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Turns the ways a jar is named (a path, a file: URL, a jar: URL of the jar or of an entry in it)
 * into one jar: URL, and back into the container's path.
 */
public final class URLHelper {

    private static final String JAR_SCHEME = "jar:";
    private static final String FILE_SCHEME = "file:";
    private static final String SEPARATOR = "!/";

    private URLHelper() {
    }

    /**
     * "jar:" + the container's URL + "!/". A nested container keeps its last "!/".
     */
    public static String toNormalizedJarURL(String source) {
        String container = source.startsWith(JAR_SCHEME) ? source.substring(JAR_SCHEME.length()) : source;
        final int last = container.lastIndexOf(SEPARATOR);
        if (last >= 0) {
            container = container.substring(0, last);
        }
        if (!container.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            container = FILE_SCHEME + new File(container).getAbsolutePath();
        }
        return JAR_SCHEME + container + SEPARATOR;
    }

    /**
     * The container's path: without "jar:", the file: scheme and the trailing "!/", percent-decoded.
     */
    public static String extractContainerPathFromURL(String url) {
        String path = url.startsWith(JAR_SCHEME) ? url.substring(JAR_SCHEME.length()) : url;
        if (path.startsWith(FILE_SCHEME)) {
            path = path.substring(FILE_SCHEME.length());
        }
        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - SEPARATOR.length());
        }
        try {
            // URLDecoder turns '+' into a space, which a path does not mean
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    }
}
