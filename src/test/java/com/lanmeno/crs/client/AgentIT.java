/*
 * Runs a small app in a separate JVM under the agent and checks the events the backend stub
 * receives for the main jar, for a jar nested in it and for a jar on its manifest Class-Path.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.BackendStub;
import com.lanmeno.crs.TestJars;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static com.lanmeno.crs.BackendStub.detailed;
import static com.lanmeno.crs.BackendStub.minimal;
import static com.lanmeno.crs.TestJars.jarUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentIT {
    public static class App {
        public static void main(String[] args) {
            // The exit code can only be 3 if Dep, which sits in lib/dep.jar and not in app.jar,
            // was loaded through the manifest's Class-Path.
            System.exit(Dep.exitCode());
        }
    }

    public static class Dep {
        static int exitCode() {
            return 3;
        }
    }

    @TempDir
    Path dir;

    @Test
    void watchesTheJarsOfAnAppRunUnderTheAgent() throws Exception {
        Files.createDirectory(dir.resolve("lib"));
        final Path dep = TestJars.jar(dir.resolve("lib/dep.jar"), null, "com/lanmeno/crs/client/AgentIT$Dep.class", TestJars.classBytes(Dep.class));
        final Path inner = TestJars.jar(dir.resolve("inner.jar"), null, "inner.txt", "i");
        // app.jar carries inner.jar's bytes as the entry lib/inner.jar, so that jar exists only
        // nested and is reported under app.jar's url plus lib/inner.jar!/.
        final Path app = TestJars.jar(dir.resolve("app.jar"), "Class-Path: lib/dep.jar\nMain-Class: " + App.class.getName(),
                "com/lanmeno/crs/client/AgentIT$App.class", TestJars.classBytes(App.class), "lib/inner.jar", Files.readAllBytes(inner));
        try (BackendStub backend = new BackendStub()) {
            // The agent jar comes from the agent.jar system property given to the test JVM, and
            // the agent's argument points it at the stub.
            final Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-javaagent:" + System.getProperty("agent.jar") + "=apiUrl=" + backend.url(), "-jar", app.toString())
                    .directory(dir.toFile()).inheritIO().start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(3, process.exitValue());
            backend.await(minimal(jarUrl(app)));
            backend.await(detailed(jarUrl(app)));
            backend.await(minimal(jarUrl(app) + "lib/inner.jar!/"));
            backend.await(minimal(jarUrl(dep)));
        }
    }
}
