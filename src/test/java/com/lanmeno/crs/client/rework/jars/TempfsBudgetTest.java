/*
 * Tests jar load reporting for jars nested inside jars when the temp copy budget is 4 KB. One
 * backend stub and one monitor are built once and shared by all tests. Each test writes a holder
 * jar with nested jars into the temp directory, passes its URL to the monitor, and waits for the
 * matching report at the backend.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.BackendStub;
import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.Options;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static com.lanmeno.crs.BackendStub.detailed;
import static com.lanmeno.crs.BackendStub.error;
import static com.lanmeno.crs.TestJars.jarUrl;

class TempfsBudgetTest {
    @TempDir
    static Path dir;
    static BackendStub backend;
    static JarLoadMonitor monitor;

    @BeforeAll
    static void start() throws Exception {
        // Must run before the monitor is created, because that is when the budget is read.
        Options.parse("maxJarFileCacheSize=4"); // KB, read once when the monitor is made
        backend = new BackendStub();
        monitor = JarLoadMonitor.getInstance(new Client(backend.url()));
    }

    @AfterAll
    static void stop() {
        backend.close();
    }

    private static byte[] noise(int size) {
        final byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run, and random bytes barely
        // compress, so the entry stays close to the requested size.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    void aNestedJarOverTheBudgetIsAnError() throws Exception {
        // 6000 bytes is over 4 KB whether a KB is 1000 or 1024 bytes.
        final Path big = TestJars.jar(dir.resolve("big.jar"), null, "big.bin", noise(6000));
        final Path jar = TestJars.jar(dir.resolve("holdsbig.jar"), null, "lib/big.jar", Files.readAllBytes(big));
        monitor.notifyJarLoad(jar.toUri().toURL());
        // A nested jar's URL is the holder's jar URL plus the entry path and "!/".
        backend.await(error(jarUrl(jar) + "lib/big.jar!/", "TEMPFS_LIMIT"));
        backend.await(error(jarUrl(jar), "NESTED_JAR"));
    }

    @Test
    void aParkedCopyGoesOnWhenSpaceIsFreed() throws Exception {
        // first.jar keeps its copy until its own nested jar is done, so second.jar has to wait
        final Path grandchild = TestJars.jar(dir.resolve("grandchild.jar"), null, "g.txt", "g");
        final Path first = TestJars.jar(dir.resolve("first.jar"), null, "first.bin", noise(2000), "lib/grandchild.jar", Files.readAllBytes(grandchild));
        // 2000 + 2100 = 4100 bytes, over 4 KB, although each jar fits on its own.
        final Path second = TestJars.jar(dir.resolve("second.jar"), null, "second.bin", noise(2100));
        final Path jar = TestJars.jar(dir.resolve("holdstwo.jar"), null,
                "lib/first.jar", Files.readAllBytes(first), "lib/second.jar", Files.readAllBytes(second));
        monitor.notifyJarLoad(jar.toUri().toURL());
        backend.await(detailed(jarUrl(jar) + "lib/second.jar!/"));
        backend.await(detailed(jarUrl(jar)));
    }

    @Test
    void aParkedCopyThatIsNoJarIsAnError() throws Exception {
        final Path grandchild = TestJars.jar(dir.resolve("grandchild2.jar"), null, "g2.txt", "g");
        final Path first = TestJars.jar(dir.resolve("first2.jar"), null, "first.bin", noise(2001), "lib/grandchild.jar", Files.readAllBytes(grandchild));
        final Path jar = TestJars.jar(dir.resolve("holdsnojar.jar"), null,
                "lib/first.jar", Files.readAllBytes(first), "lib/nojar.jar", noise(2101));
        monitor.notifyJarLoad(jar.toUri().toURL());
        backend.await(error(jarUrl(jar), "NESTED_JAR"));
    }
}
