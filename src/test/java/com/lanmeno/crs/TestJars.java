/*
 * Builds small jar files on disk, reads a class's own bytes so they can be packed into them, and
 * forms the jar: URL under which events name a jar.
 */
package com.lanmeno.crs;

import com.lanmeno.crs.client.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public final class TestJars {
    private TestJars() {
    }

    /**
     * A jar with a manifest (with the given "Name: value" lines, if any) and the entries: name,
     * content (String or byte[]).
     */
    public static Path jar(Path file, String manifestLines, Object... entries) throws IOException {
        final Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\n"
                + (manifestLines == null ? "" : manifestLines + "\n")).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            // Entries alternate name and content, so an odd count fails on the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                jar.putNextEntry(new JarEntry((String) entries[i]));
                jar.write(entries[i + 1] instanceof String
                        ? ((String) entries[i + 1]).getBytes(StandardCharsets.UTF_8) : (byte[]) entries[i + 1]);
            }
        }
        return file.toAbsolutePath();
    }

    public static byte[] classBytes(Class<?> aClass) throws IOException {
        // The resource name follows the class's binary name, so AgentIT.Dep is read from
        // /com/lanmeno/crs/client/AgentIT$Dep.class.
        try (InputStream in = aClass.getResourceAsStream("/" + aClass.getName().replace('.', '/') + ".class")) {
            return Utils.readAllBytes(in);
        }
    }

    public static String jarUrl(Path jar) {
        // There is no percent-encoding: /tmp/t/app.jar gives jar:file:/tmp/t/app.jar!/, the form
        // the tests compare against event urls.
        return "jar:file:" + jar + "!/";
    }
}
