/*
 * Checks that stop waits for a jar's work still in flight until the deadline, and that cancel,
 * called from another thread, ends that wait early.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.Utils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

class JarLoadMonitorStopTest {
    @TempDir
    Path dir;

    @Test
    void stopWaitsForWorkInFlightUntilTheDeadlineAndCancelEndsTheWait() throws Exception {
        // a backend that takes the event and never answers keeps the work in flight
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final JarLoadMonitor monitor = JarLoadMonitor.getInstance(new Client("http://127.0.0.1:" + silent.getLocalPort()));
            monitor.notifyJarLoad(TestJars.jar(dir.resolve("inflight.jar"), null, "a.txt", "a").toUri().toURL());
            try (Socket ignored = silent.accept()) {
                long started = System.nanoTime();
                monitor.stop(Utils.Deadline.in(500, TimeUnit.MILLISECONDS));
                final long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started);
                // The 450 ms floor rather than 500 leaves room for timer coarseness, and the 3000
                // ms ceiling shows stop did not wait far past its deadline.
                assertTrue(waited >= 450 && waited < 3000, "waited " + waited + " ms");

                final Thread canceller = new Thread(() -> {
                    sleep(300);
                    monitor.cancel();
                });
                canceller.start();
                started = System.nanoTime();
                // The canceller calls cancel after about 300 ms, so this 60-second wait must end
                // within 5 seconds.
                monitor.stop(Utils.Deadline.in(60, TimeUnit.SECONDS));
                assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) < 5000);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which Thread.sleep clears when it throws.
            Thread.currentThread().interrupt();
        }
    }
}
