package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.BackendStub;
import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.Client;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.lanmeno.crs.BackendStub.detailed;
import static com.lanmeno.crs.BackendStub.minimal;
import static com.lanmeno.crs.TestJars.jarUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
            JarLoadMonitor.getInstance(new Client(backend.url())).notifyJarLoad(jar.toUri().toURL());
            backend.await(detailed(jarUrl(jar)));
            backend.await(detailed(jarUrl(jar) + "lib/inner.jar!/"));
            assertEquals(0, backend.events(minimal(jarUrl(jar))).size());
            assertEquals(0, backend.events(minimal(jarUrl(jar) + "lib/inner.jar!/")).size());
        }
    }
}
