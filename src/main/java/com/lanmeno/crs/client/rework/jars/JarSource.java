/*
 * Pairs a JAR location with the URL that JarURLFactory resolves from it, keeping whether the
 * location came as a source string or as a URL. Builder accepts exactly one of fromSource or
 * fromUrl, plus an optional SourceCache handed to the resolver, and build returns null when no URL
 * can be resolved.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.jars.JarURLFactory;
import com.lanmeno.crs.util.logging.Logger;

import java.net.URL;

/**
 *
 * Class that holds the original source or url of a jar together with the url resolved from it.
 *
 */
public class JarSource {
    private static Logger logger = Logger.getLogger(JarSource.class);

    private final String source;
    /**
     * Set only when built from a URL, while source is set only when built from a string, so at
     * most one of the two is non-null.
     */
    private final URL originalUrl;
    /**
     * Never null for an instance from Builder, since build returns null instead of making one.
     */
    private final URL url;

    private JarSource(
            String source,
            URL originalUrl,
            URL url) {
        this.source = source;
        this.originalUrl = originalUrl;
        this.url = url;
    }

    public String getSource() {
        return source;
    }

    public URL getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "JarSource["
                + "source=" + source + ", "
                + "originalUrl=" + originalUrl + ", "
                + "url=" + url + ']';
    }

    public static final class Builder {
        private String source;
        private URL url;

        /**
         * Keep the two build paths apart: calling the other from-method after one throws, while
         * repeating the same one just replaces its value.
         */
        private boolean fromSource = false;
        private boolean fromUrl = false;

        /**
         * Null unless withCache is called; it is passed to JarURLFactory.createURL as is.
         */
        private SourceCache sourceCache;

        public Builder fromSource(String source) {
            if (fromUrl) {
                throw new RuntimeException("Invalid build step to create JarSource from source.");
            }

            fromSource = true;
            this.source = source;

            return this;
        }

        public Builder fromUrl(URL url) {
            if (fromSource) {
                throw new RuntimeException("Invalid build step to create JarSource from url.");
            }

            fromUrl = true;
            this.url = url;

            return this;
        }

        /**
         * Throws when neither from-method was called, and returns null instead of a JarSource when
         * JarURLFactory cannot resolve the input.
         */
        public JarSource build() {
            if (fromSource) {
                URL resolvedUrl = JarURLFactory.createURL(source, sourceCache);
                if(resolvedUrl == null) {
                    logger.trace("Can not create URL from source=%s", source);
                    return null;
                }

                return new JarSource(
                        source,
                        null,
                        resolvedUrl
                );
            } else if (fromUrl) {
                // The URL is resolved through its string form, just as a source string is, and the
                // input URL is kept as originalUrl.
                URL resolvedUrl = JarURLFactory.createURL(url.toString(), sourceCache);
                if(resolvedUrl == null) {
                    logger.trace("Can not create URL from url=%s", url);
                    return null;
                }

                return new JarSource(
                        null,
                        url,
                        resolvedUrl
                );
            } else {
                throw new RuntimeException("Invalid JarSource builder ... ");
            }
        }

        public Builder withCache(SourceCache sourceCache) {
            this.sourceCache = sourceCache;
            return this;
        }
    }
}
