/*
 * Checks how JarDetailsRequestMonitor pairs a backend's VmJarInfoRequest with the jar waiting for
 * it. A request is matched by hash and answered once through the jar's callback. A wait that is
 * replaced or canceled is told so with a null level and a cause.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.TestJars;
import com.lanmeno.crs.client.rework.jars.VmJarInfoRequestSupport.VmJarInfoRequest;
import com.lanmeno.crs.client.rework.jars.VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel;
import com.lanmeno.crs.client.service.ServerRequestsService;
import com.lanmeno.crs.jar.ZipTools;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JarDetailsRequestMonitorTest {
    @TempDir
    Path dir;

    @Test
    void pairsARequestWithItsJarOnce() throws Exception {
        final Path path = TestJars.jar(dir.resolve("paired.jar"), null, "a.txt", "a");
        // The factory reads the jar from its file URL and gives it the hash that the requests
        // below must carry to match.
        final JarAccess jar = new JarAccessFactory(10, ZipTools.createDefault(), MessageDigest.getInstance("SHA-256"))
                .create(new JarSource.Builder().fromUrl(path.toUri().toURL()).build());
        final JarDetailsRequestMonitor monitor = new JarDetailsRequestMonitor();
        final List<String> answers = new ArrayList<>();
        // The callback records level:message, with an empty message when there is no cause.
        monitor.waitFor(null, jar, (level, cause) -> answers.add(level + ":" + (cause == null ? "" : cause.getMessage())));

        // A request with another hash is passed over, and the NONE request after the ALL_HASHES
        // one finds no wait left, so only one answer is recorded.
        ServerRequestsService.process(new VmJarInfoRequest("other", jar.getJarName(), DetailsLevel.NONE));
        ServerRequestsService.process(new VmJarInfoRequest(jar.getHash(), jar.getJarName(), DetailsLevel.ALL_HASHES));
        ServerRequestsService.process(new VmJarInfoRequest(jar.getHash(), jar.getJarName(), DetailsLevel.NONE));
        assertEquals(Arrays.asList("ALL_HASHES:"), answers);
        assertEquals(JarAccess.InitiatedBy.SERVER_REQUEST, jar.getInitiatedBy());

        // a second wait for the same jar replaces the first, which still hears of it
        monitor.waitFor(null, jar, (level, cause) -> answers.add(level + ":" + cause.getMessage()));
        monitor.waitFor(null, jar, (level, cause) -> answers.add(level + ":" + cause.getMessage()));
        monitor.cancel(jar);
        assertEquals(Arrays.asList("ALL_HASHES:", "null:replaced", "null:canceled"), answers);
    }
}
