package com.lanmeno.crs.runtime.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The jars that the running runtime ships.
 */
public final class KnownRuntimeContainers {

    private KnownRuntimeContainers() {
    }

    /**
     * Paths of the jars under java.home, in the form URLHelper.extractContainerPathFromURL gives.
     * On 1.x runtimes java.home is the jre inside the jdk, whose jars count too.
     */
    public static Set<String> get(String javaHome, String specVersion) {
        if (javaHome == null) {
            return Collections.emptySet();
        }
        Path home = Paths.get(javaHome).toAbsolutePath();
        if (specVersion != null && specVersion.startsWith("1.") && home.endsWith("jre") && home.getParent() != null) {
            home = home.getParent();
        }
        try (Stream<Path> files = Files.walk(home)) {
            return files.filter(p -> p.toString().endsWith(".jar"))
                    .map(p -> p.toAbsolutePath().toString())
                    .collect(Collectors.toCollection(HashSet::new));
        } catch (IOException | RuntimeException e) {
            return Collections.emptySet();
        }
    }
}
