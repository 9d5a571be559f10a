/*
 * Turns a JarAccess into VM_JAR_LOADED events. prepareMinimalEvent builds the short form with the
 * jar's identity and digests and stores it in the jar's cache. prepareDetailed adds per-entry
 * SHA-256 hashes and class methods to an existing event, as far as the Tweaks flags allow.
 * jarLoadEventWithError marks an event, or a new bare one, with the reason the jar was not
 * processed. postVMJarLoadedEvent hands the result to the client, which then runs the event's
 * callbacks.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.rework.jars.classmethods.ClassMethodsDetector;
import com.lanmeno.crs.runtime.utils.DataEntriesMap;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Builds the jar-loaded events and hands them to the client.
 */
public final class VMEventHelper {

    public static final String JAR_LOADED_EVENT = "VM_JAR_LOADED";

    public enum JarLoadProcessingError {
        TEMPFS_LIMIT,
        NESTED_JAR
    }

    /**
     * What is known of one jar entry.
     */
    public static class Hashes {
        /**
         * Lower case hex SHA-256 of the entry's bytes, as prepareDetailed makes it.
         */
        private final String hash;

        public Hashes(String hash) {
            this.hash = hash;
        }

        public String getHash() {
            return hash;
        }
    }

    private VMEventHelper() {
    }

    private static VMEvent newJarLoadedEvent(JarAccess ja) {
        final VMEvent event = new VMEvent(JAR_LOADED_EVENT, Utils.currentTimeMillis());
        event.getEventPayload().put("url", ja.getUrlOrSourceOrNull());
        event.getEventPayload().put("jarName", ja.getJarName());
        return event;
    }

    public static VMEvent prepareMinimalEvent(JarAccess ja) {
        final VMEvent event = newJarLoadedEvent(ja);
        final Map<String, Object> payload = event.getEventPayload();
        payload.put("centralDirectoryHash", ja.getHash());
        payload.put("manifestHash", ja.getManifestHash());
        payload.put("initiatedBy", ja.getInitiatedBy());
        payload.put("recursionDepth", ja.getNestingLevel());
        payload.put("centralDirectoryExtractionMethod", ja.getJarShortDigest().getCentralDirectoryExtractionMethod());
        // Stored in the jar's cache, so the event made for this jar can be reached through the
        // cache later.
        ja.getCache().vmEvent = event;
        return event;
    }

    public static VMEvent prepareDetailed(VMEvent event, JarAccess ja) {
        final JarAccess.Cache cache = ja.getCache();
        // The level is set even when both flags are off and no details are added.
        event.getEventPayload().put("detailsLevel", VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel.ALL_HASHES);
        if (Tweaks.sendJarEntriesHashes || Tweaks.sendClassMethods) {
            // Filled whenever either flag is on, since both need every entry read. It is cached
            // and sent only when sendJarEntriesHashes is on.
            final DataEntriesMap<Hashes> entries = new DataEntriesMap<>();
            ja.forEachEntry(entry -> entry.withInputStream(in -> {
                // Each entry is read fully once, and the same bytes feed both the hash and the
                // class method detection.
                final byte[] bytes = Utils.readAllBytes(in);
                entries.put(entry.getName(), new Hashes(Utils.encodeToStringOrNull(
                        MessageDigest.getInstance("SHA-256").digest(bytes))));
                if (Tweaks.sendClassMethods && entry.getName().endsWith(".class")) {
                    // The name keeps its path and slashes: "a/b/C.class" gives "a/b/C".
                    final String className = entry.getName().substring(0, entry.getName().length() - ".class".length());
                    cache.classMethodsMap.put(className,
                            ClassMethodsDetector.detect(className, new ByteArrayInputStream(bytes)));
                }
            }));
            if (Tweaks.sendJarEntriesHashes) {
                cache.entriesMap = entries;
                event.getEventPayload().put("entriesHashes", entries);
            }
            if (Tweaks.sendClassMethods) {
                // The cache's own map is sent as it is, including anything already in it.
                event.getEventPayload().put("classMethods", cache.classMethodsMap);
            }
        }
        return event;
    }

    /**
     * An event that tells why a jar was not processed; it reads no hash, the jar may not be open.
     */
    public static VMEvent jarLoadEventWithError(VMEvent event, JarAccess ja, JarLoadProcessingError error, Exception e) {
        // A null event is replaced by a fresh one holding only url and jarName, so no digest is
        // read.
        final VMEvent result = event != null ? event : newJarLoadedEvent(ja);
        result.getEventPayload().put("error", error);
        // String.valueOf gives "null" for a null exception instead of failing.
        result.getEventPayload().put("errorMessage", String.valueOf(e));
        return result;
    }

    public static void postVMJarLoadedEvent(Client client, VMEvent event) {
        client.post(event);
    }
}
