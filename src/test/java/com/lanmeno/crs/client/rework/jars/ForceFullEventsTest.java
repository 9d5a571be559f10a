/*
 * Checks that with forceFullJarLoadedEvents set, the monitor sends detailed events for a jar and
 * its nested jar with no minimal event first, and that a detailed event that cannot be sent does
 * not hold stop up.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.BackendStub;
import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static com.lanmeno.crs.BackendStub.detailed;
import static com.lanmeno.crs.BackendStub.minimal;
import static com.lanmeno.crs.TestJars.jarUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForceFullEventsTest {
    static {
        // as -Dcom.lanmeno.crs.jarload.forceFullJarLoadedEvents=true would, before Tweaks loads
        System.setProperty("com.lanmeno.crs.jarload.forceFullJarLoadedEvents", "true");
    }

    @TempDir
    Path dir;

    @Test
    void sendsDetailedEventsWithoutTheMinimalStep() throws Exception {
        try (BackendStub backend = new BackendStub()) {
            final Path inner = TestJars.jar(dir.resolve("inner.jar"), null, "inner.txt", "i");
            final Path jar = TestJars.jar(dir.resolve("full.jar"), null, "lib/inner.jar", Files.readAllBytes(inner));
            // Only the outer jar is reported; the nested one must be found inside it.
            JarLoadMonitor.getInstance(new Client(backend.url())).notifyJarLoad(jar.toUri().toURL());
            backend.await(detailed(jarUrl(jar)));
            backend.await(detailed(jarUrl(jar) + "lib/inner.jar!/"));
            // These counts are taken after both detailed events have come in, so a minimal event
            // sent for either url would fail the test.
            assertEquals(0, backend.events(minimal(jarUrl(jar))).size());
            assertEquals(0, backend.events(minimal(jarUrl(jar) + "lib/inner.jar!/")).size());
        }

        // a full event that is not sent ends the jar's work, so stop() does not wait for it
        final int port;
        // The socket is closed at once, leaving a port on which nothing listens, so sending to it
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        final JarLoadMonitor monitor = JarLoadMonitor.getInstance(new Client("http://127.0.0.1:" + port));
        monitor.notifyJarLoad(TestJars.jar(dir.resolve("unsent.jar"), null, "unsent.txt", "u").toUri().toURL());
        final long started = System.nanoTime();
        monitor.stop(Utils.Deadline.in(10, TimeUnit.SECONDS));
        // Five seconds is well under the ten-second deadline, so stop must return without waiting
        // the deadline out.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 5000);
    }
}
