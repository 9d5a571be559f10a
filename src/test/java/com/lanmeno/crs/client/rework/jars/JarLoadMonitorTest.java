/*
 * Runs JarLoadMonitor against one BackendStub shared by all tests and checks the event sent for
 * each way a jar is reported: opened by the runtime, by URL, as a class source, on the class path,
 * through a manifest Class-Path, or nested. The temp directory and the event list are shared and
 * only grow, so each test names its jars uniquely and selects events by url. A check that an event
 * is absent comes after awaitWorkQueuedBefore.
 */
package com.lanmeno.crs.client.rework.jars;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanmeno.crs.BackendStub;
import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.Utils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.jar.JarFile;

import static com.lanmeno.crs.BackendStub.detailed;
import static com.lanmeno.crs.BackendStub.minimal;
import static com.lanmeno.crs.TestJars.jarUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JarLoadMonitorTest {
    @TempDir
    static Path dir;
    static BackendStub backend;
    static JarLoadMonitor monitor;

    @BeforeAll
    static void startBackend() throws Exception {
        backend = new BackendStub();
        monitor = JarLoadMonitor.getInstance(new Client(backend.url()));
    }

    @AfterAll
    static void stopBackend() {
        backend.close();
    }

    /**
     * Waits up to about ten seconds for the jar's minimal event and returns its initiatedBy field.
     */
    private static String initiatedBy(Path jar) throws InterruptedException {
        return backend.await(minimal(jarUrl(jar))).path("initiatedBy").asText();
    }

    /**
     * Reports a new jar and waits for its detailed event, so the work queued before it is done.
     */
    private static void awaitWorkQueuedBefore(String name) throws Exception {
        final Path after = TestJars.jar(dir.resolve(name + ".jar"), null, name + ".txt", "a");
        monitor.notifyJarLoad(after.toUri().toURL());
        backend.await(detailed(jarUrl(after)));
    }

    @Test
    void reportsAJarTheRuntimeOpened() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("native.jar"), null, "native.txt", "n");
        // Passing an already open JarFile must give the event JDK_NATIVE_LOADING.
        monitor.notifyJarLoad(jar.toUri().toURL(), new JarFile(jar.toFile()));
        assertEquals("JDK_NATIVE_LOADING", initiatedBy(jar));
    }

    @Test
    void reportsAJarByUrl() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("byurl.jar"), null, "byurl.txt", "u");
        monitor.notifyJarLoad(jar.toUri().toURL());
        final JsonNode event = backend.await(minimal(jarUrl(jar)));
        // jarName is the plain path, and a jar read from disk has its central directory taken by
        // the FILE method.
        assertEquals(jar.toString(), event.path("jarName").asText());
        assertEquals("FILE", event.path("centralDirectoryExtractionMethod").asText());
    }

    @Test
    void reportsTheJarOfALoadedClass() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("classes.jar"), null, "classes.txt", "c");
        monitor.notifyClassSourceSeen(jar.toUri().toURL().toString()); // as the agent passes a code source
        assertEquals("CLASS_LOADING", initiatedBy(jar));
    }

    @Test
    void reportsTheJarEntriesOfTheClassPath() throws Exception {
        final Path first = TestJars.jar(dir.resolve("cp1.jar"), null, "cp1.txt", "1");
        final Path zip = TestJars.jar(dir.resolve("cp.zip"), null, "zip.txt", "z");
        final Path last = TestJars.jar(dir.resolve("cp2.jar"), null, "cp2.txt", "2");
        final String classPath = System.getProperty("java.class.path");
        // start reads java.class.path, so the value is swapped in just for that call and restored
        // in finally, where later tests would otherwise see it.
        System.setProperty("java.class.path", String.join(File.pathSeparator, first.toString(), zip.toString(), last.toString()));
        try {
            monitor.start();
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        assertEquals("CLASS_PATH_ENTRY", initiatedBy(first));
        assertEquals("CLASS_PATH_ENTRY", initiatedBy(last));
        // cp.zip is a valid jar under the .zip suffix and must give no event, while both .jar
        // entries do.
        assertTrue(backend.events(minimal(jarUrl(zip))).isEmpty());
    }

    @Test
    void followsTheManifestClassPath() throws Exception {
        final Path dependency = TestJars.jar(dir.resolve("dependency.jar"), null, "dependency.txt", "d");
        // Class-Path names dependency.jar relatively, and it sits next to withcp.jar, which is
        // where the monitor must look.
        final Path jar = TestJars.jar(dir.resolve("withcp.jar"), "Class-Path: dependency.jar", "withcp.txt", "w");
        monitor.notifyJarLoad(jar.toUri().toURL());
        assertEquals("CLASS_PATH_ENTRY_BY_MANIFEST", initiatedBy(dependency));
    }

    @Test
    void answersTheBackendsDetailsRequest() throws Exception {
        final byte[] classBytes = TestJars.classBytes(TestJars.class);
        final Path inner = TestJars.jar(dir.resolve("inner.jar"), null, "inner.txt", "i");
        final Path jar = TestJars.jar(dir.resolve("outer.jar"), null,
                "com/lanmeno/crs/TestJars.class", classBytes, "lib/inner.jar", Files.readAllBytes(inner));
        monitor.notifyJarLoad(jar.toUri().toURL());

        final JsonNode detailed = backend.await(detailed(jarUrl(jar)));
        // The expected hash is built with the same SHA-256 digest and Utils encoding that the
        // event must use.
        assertEquals(Utils.encodeToStringOrNull(MessageDigest.getInstance("SHA-256").digest(classBytes)),
                detailed.path("entriesHashes").path("com/lanmeno/crs/TestJars.class").path("hash").asText());
        assertTrue(detailed.path("entriesHashes").has("lib/inner.jar"));
        // classMethods is keyed by internal class name and lists each method as its name plus
        // descriptor.
        assertTrue(detailed.path("classMethods").path("com/lanmeno/crs/TestJars").toString().contains("jarUrl(Ljava/nio/file/Path;)Ljava/lang/String;"));

        final JsonNode nested = backend.await(minimal(jarUrl(jar) + "lib/inner.jar!/"));
        // The nested jar is read from a stream one level deep, and its jarName is the path of a
        // temp copy, kept for the cleanup checks below.
        assertEquals("STREAM", nested.path("centralDirectoryExtractionMethod").asText());
        assertEquals(1, nested.path("recursionDepth").asInt());
        backend.await(detailed(jarUrl(jar) + "lib/inner.jar!/"));
        final String copy = nested.path("jarName").asText();

        // the same bytes again: the backend knows the hash and answers NONE
        final Path twin = Files.copy(jar, dir.resolve("twin.jar"));
        monitor.notifyJarLoad(twin.toUri().toURL());
        backend.await(minimal(jarUrl(twin)));
        awaitWorkQueuedBefore("after");
        assertTrue(backend.events(detailed(jarUrl(twin))).isEmpty());
        assertFalse(Files.exists(Paths.get(copy)), "temp copy deleted");
        // Any open descriptor still linked to the temp copy fails the test; the check reads
        // /proc/self/fd, so it needs a system that has it, such as Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            // A descriptor that closed after the listing, such as the listing's own, throws
            // NoSuchFileException and is skipped.
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(copy), "temp copy closed");
            } catch (NoSuchFileException listingsOwnDescriptor) {
            }
        }
    }

    @Test
    void sendsNoDetailedEventWhenAnEntryCannotBeRead() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("damaged.jar"), null, "damaged.txt", "damaged");
        final byte[] bytes = Files.readAllBytes(jar);
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset, and the first hit
        // is the name in the local header.
        final int name = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("damaged.txt");
        // In a local header the two-byte extra-field length comes just before the name, so name -
        // 2 is its low byte, and name plus the name length plus that byte is the first compressed
        // byte while the extra field stays under 256 bytes.
        bytes[name + "damaged.txt".length() + bytes[name - 2]] = (byte) 0xff; // an invalid deflate block
        Files.write(jar, bytes);
        monitor.notifyJarLoad(jar.toUri().toURL());
        backend.await(minimal(jarUrl(jar)));
        awaitWorkQueuedBefore("afterdamaged");
        assertTrue(backend.events(detailed(jarUrl(jar))).isEmpty());
    }

    @Test
    void reportsEachJarOnceAndNoRuntimeJar() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("once.jar"), null, "once.txt", "o");
        monitor.notifyJarLoad(jar.toUri().toURL());
        // The same jar given twice by URL and once as a plain class source must yield a single
        // minimal event.
        monitor.notifyJarLoad(jar.toUri().toURL());
        monitor.notifyClassSourceSeen(jar.toString());
        final Path runtimeJar = Paths.get(System.getProperty("java.home"), "lib", "jrt-fs.jar");
        // jrt-fs.jar ships in the runtime, so even when opened natively it must yield no event at
        // all.
        monitor.notifyJarLoad(runtimeJar.toUri().toURL(), new JarFile(runtimeJar.toFile()));
        awaitWorkQueuedBefore("afteronce");
        assertEquals(1, backend.events(minimal(jarUrl(jar))).size());
        assertTrue(backend.events(e -> e.toString().contains("jrt-fs.jar")).isEmpty());
    }
}
