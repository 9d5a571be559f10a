/*
 * Tests ZipTools digests of jars and its check for JDK-native JarFile objects. A digest covers the
 * central directory and the manifest, and it is computed either from an open JarFile or from a
 * stream. The tests build small jars in a temporary directory, compare digests across both
 * extraction methods and across two jars, and check that data without an end record fails.
 */
package com.lanmeno.crs.jar;

import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.JDKAccessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.jar.JarFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZipToolsTest {
    @TempDir
    Path dir;

    /**
     * Passing a null stream selects file extraction, as the FILE and STREAM assertions below show.
     * Try-with-resources closes both the JarFile and the stream even when digesting throws.
     */
    private static ZipTools.JarShortDigest digest(Path jar, boolean fromStream) throws Exception {
        try (JarFile jarFile = new JarFile(jar.toFile()); InputStream in = fromStream ? Files.newInputStream(jar) : null) {
            return ZipTools.createDefault().getDigest(MessageDigest.getInstance("SHA-256"), jar.toUri().toURL(), jarFile, in);
        }
    }

    @Test
    void fileAndStreamDigestsAgreeAndTwoJarsDiffer() throws Exception {
        // Both jars hold content "a" but differ in the entry name, "a.txt" versus "b.txt". Entry
        // names are stored in the central directory, so the manifest hashes should match while the
        // central directory hashes differ.
        final Path one = TestJars.jar(dir.resolve("one.jar"), null, "a.txt", "a");
        final Path two = TestJars.jar(dir.resolve("two.jar"), null, "b.txt", "a");
        final ZipTools.JarShortDigest fromFile = digest(one, false);
        final ZipTools.JarShortDigest fromStream = digest(one, true);
        assertEquals(ZipTools.CentralDirectoryExtractionMethod.FILE, fromFile.getCentralDirectoryExtractionMethod());
        assertEquals(ZipTools.CentralDirectoryExtractionMethod.STREAM, fromStream.getCentralDirectoryExtractionMethod());
        // The two extraction methods must yield byte-identical central directory hashes for the
        // same jar.
        assertArrayEquals(fromFile.getCentralDirectoryHash(), fromStream.getCentralDirectoryHash());
        assertNotNull(fromFile.getManifestHash());
        assertArrayEquals(fromFile.getManifestHash(), digest(two, false).getManifestHash());
        // MessageDigest.isEqual compares the array contents, not the references.
        assertFalse(MessageDigest.isEqual(fromFile.getCentralDirectoryHash(), digest(two, false).getCentralDirectoryHash()));
    }

    @Test
    void dataWithoutAnEndRecordIsInconsistent() throws Exception {
        // A hundred zero bytes contain no end of central directory record. With a null URL and a
        // null JarFile, the stream path is expected to throw ZipFileInconsistentException.
        assertThrows(JDKAccessor.ZipFileInconsistentException.class, () -> ZipTools.createDefault()
                .getDigest(MessageDigest.getInstance("SHA-256"), null, null, new ByteArrayInputStream(new byte[100])));
    }

    @Test
    void onlyAPlainJarFileIsJdkNative() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("plain.jar"), null, "a.txt", "a");
        // The empty braces create an anonymous JarFile subclass, which must not count as
        // JDK-native. A null JarFile also yields false.
        try (JarFile plain = new JarFile(jar.toFile()); JarFile subclass = new JarFile(jar.toFile()) { }) {
            assertEquals(true, ZipTools.isJDKNative(plain));
            assertFalse(ZipTools.isJDKNative(subclass));
            assertFalse(ZipTools.isJDKNative(null));
        }
    }
}
