/*
 * Checks that JarFileFactory opens a jar named by a file URL, a jar: URL, an http URL or a jar:
 * URL around http, returns null for a missing file, and maps a path or URL string to a URL.
 */
package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.TestJars;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class JarFileFactoryTest {
    @TempDir
    Path dir;

    @Test
    void opensFileJarAndHttpUrls() throws Exception {
        final Path jar = TestJars.jar(dir.resolve("served.jar"), null, "served.txt", "s");
        // Port 0 lets the system pick a free port; the handler serves the jar's bytes with their
        // exact length.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/served.jar", exchange -> {
            final byte[] bytes = Files.readAllBytes(jar);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            final String served = "http://127.0.0.1:" + server.getAddress().getPort() + "/served.jar";
            // Each form must lead to the same jar, shown by its served.txt entry, and the url is
            // the assertion message.
            for (String url : new String[]{jar.toUri().toString(), "jar:" + jar.toUri() + "!/", served, "jar:" + served + "!/"}) {
                assertNotNull(JarFileFactory.createJarFile(new URL(url)).getJarFile().getEntry("served.txt"), url);
            }
        } finally {
            server.stop(0);
        }
        assertNull(JarFileFactory.createJarFile(dir.resolve("missing.jar").toUri().toURL()));
        // A plain path becomes its file URL, while a string with a scheme is kept as that URL.
        assertEquals(jar.toUri().toURL(), JarFileFactory.getURLbySource(jar.toString()));
        assertEquals(new URL("http://h/x.jar"), JarFileFactory.getURLbySource("http://h/x.jar"));
    }
}
