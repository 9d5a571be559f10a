/*
 * Checks JarURLFactory, which turns a source into a jar: URL at most once per cache and not at all
 * for the runtime's own jars, and checks the string forms URLHelper converts between.
 */
package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.rework.jars.SourceCache;
import com.lanmeno.crs.runtime.utils.URLHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarURLFactoryTest {
    @TempDir
    Path dir;

    @Test
    void turnsASourceIntoAJarUrlOnce() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("app.jar"), null, "a.txt", "a");
        final SourceCache cache = new SourceCache(10);
        assertEquals("jar:file:" + jar + "!/", JarURLFactory.createURL(jar.toUri().toURL() + "!/a.txt", cache).toString());
        // The same jar a second time, now as a plain path, gives null because the cache already
        // holds it.
        assertNull(JarURLFactory.createURL(jar.toString(), cache));

        final String runtimeJar = Paths.get(System.getProperty("java.home"), "lib", "jrt-fs.jar").toString();
        assertTrue(JarURLFactory.isVmKnownJar(runtimeJar));
        assertNull(JarURLFactory.createURL(runtimeJar, new SourceCache(10)));
    }

    @Test
    void urlHelperForms() {
        for (String form : new String[]{"/a/app.jar", "file:/a/app.jar", "jar:file:/a/app.jar!/", "jar:file:/a/app.jar!/x/Y.class"}) {
            // For jar:file:/a/app.jar!/x/Y.class the jar: prefix is dropped and the text after the
            // last !/ is cut; file:/a/app.jar already has a scheme, so only jar: and !/ are put
            // back.
            assertEquals("jar:file:/a/app.jar!/", URLHelper.toNormalizedJarURL(form), form);
        }
        assertEquals("jar:file:/a/app.jar!/lib/b.jar!/", URLHelper.toNormalizedJarURL("jar:file:/a/app.jar!/lib/b.jar!/C.class"));
        assertEquals("jar:file:" + Paths.get("rel.jar").toAbsolutePath() + "!/", URLHelper.toNormalizedJarURL("rel.jar"));
        assertEquals("/a/app.jar", URLHelper.extractContainerPathFromURL("jar:file:/a/app.jar!/"));
        assertEquals("/a/app.jar!/lib/b.jar", URLHelper.extractContainerPathFromURL("jar:file:/a/app.jar!/lib/b.jar!/"));
        // The + is first escaped to %2B so it survives decoding, while %20 becomes a space.
        assertEquals("/a b/c+d.jar", URLHelper.extractContainerPathFromURL("jar:file:/a%20b/c+d.jar!/"));
    }
}
