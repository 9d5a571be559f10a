/*
 * Wraps one jar, opened either directly from a source or as an entry inside a parent JarAccess,
 * and offers uniform reads over it. A nested instance reads its bytes through its parent until
 * acquireResources copies them into a temp file and opens that copy as actualJar; releaseResources
 * then closes the copy, deletes the temp file and drops the Cache. Every read of the jar runs
 * inside doWithJarReopen, which reopens the JarFile by name and retries when it was closed or its
 * zip data changed. The short digest and hash are computed lazily through JarAccessFactory and
 * memoized, and the forEach methods create child instances whose parent is this one.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.JDKAccessor;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.rework.jars.utils.ThrowingConsumer;
import com.lanmeno.crs.jar.ZipTools;
import com.lanmeno.crs.runtime.utils.ClassMethodsMap;
import com.lanmeno.crs.runtime.utils.DataEntriesMap;
import com.lanmeno.crs.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Access to a jar file or to a jar nested in another jar.
 * Also holds intermediate calculations in its cache.
 */
public class JarAccess {
    /**
     * Instance logger keyed on the runtime class of the object.
     */
    final Logger logger = Logger.getLogger(this.getClass());

    private final String source;
    private InitiatedBy initiatedBy;
    private final JarAccessFactory jarAccessFactory;
    /**
     * Encoded central-directory hash; null until getHash succeeds.
     */
    private String hash;
    private ZipTools.JarShortDigest jarShortDigest;
    /**
     * Non-null only for an instance that stands for an entry of its parent; it decides whether
     * reads go through the parent and whether a temp copy is made.
     */
    private JarEntry jarEntry;
    /**
     * The JarFile supplied by the creator; reopenJar and releaseResources never close it. Children
     * built by the forEach methods get null here.
     */
    private final JarFile originJar;
    private final URL url;
    // jar file path; for a nested jar the parent path + "!/" + entry name,
    // replaced by the temp file path once the entry is extracted
    private String path;
    /**
     * Starts as originJar and is replaced by the temp-file jar in acquireResources or by a freshly
     * opened jar in reopenJar.
     */
    private JarFile actualJar;
    private JarAccess parent;

    public TempFilesFactory.TempFile getTempFile() {
        return tempFile;
    }

    private TempFilesFactory.TempFile tempFile;

    /**
     * Top-level form: no parent and no entry; the URL and source both come from jarSource, while
     * the url string argument becomes the path.
     */
    public JarAccess(JarAccessFactory jarAccessFactory, JarFile originJar, JarSource jarSource, String url, InitiatedBy initiatedBy) {
        this(jarAccessFactory,
                null,
                originJar,
            jarSource.getUrl(),
            url,
                jarSource.getUrl().toString(), initiatedBy, null);
    }

    public JarAccess(final JarAccessFactory jarAccessFactory,
                     final JarAccess parent,
                     final JarFile originJar,
                     final URL url,
                     final String path,
                     final String source,
                     final InitiatedBy initiatedBy,
                     final JarEntry jarEntry) {

        this.jarAccessFactory = jarAccessFactory;
        this.originJar = originJar;
        this.url = url;
        this.actualJar = originJar;
        this.path = path;
        this.source = source;
        this.initiatedBy = initiatedBy;
        this.parent = parent;
        this.jarEntry = jarEntry;
    }

    public void setInitiatedBy(InitiatedBy initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    public JarFile getJarFile() {
        return actualJar;
    }

    /**
     * Inner-class view of this instance's jarEntry; its reads go through the enclosing instance's
     * parent.
     */
    public class EntryAccess {
        public String getName() {
            return jarEntry.getName();
        }

        public long getCrc() {
            return jarEntry.getCrc();
        }

        public void withInputStream(ThrowingConsumer<InputStream, Exception> additionalFilter) {
            final JarEntry jarEntry = JarAccess.this.jarEntry;
            // the entry is read through the parent jar, which is reopened if it was closed
            parent.doWithJarReopen((self) -> {
                try (InputStream in = self.getJarFile().getInputStream(jarEntry)) {
                    additionalFilter.accept(in);
                }
            });
        }

        public long getSize() {
            return jarEntry.getSize();
        }
    }

    /**
     * Null for a jar opened directly, since there is no entry to expose.
     */
    EntryAccess entryAccess() {
        if (jarEntry == null) {
            return null;
        }
        return new EntryAccess();
    }

    /**
     * For a directly opened jar the consumer receives null instead of a stream, still run under
     * the reopen-and-retry protection; failures surface as RuntimeException.
     */
    public void withInputStream(ThrowingConsumer<InputStream, Exception> additionalFilter) {
        if (entryAccess() != null) {
            entryAccess().withInputStream(additionalFilter);
        } else {
            try {
                doWithJarReopen((self) -> additionalFilter.accept(null));
            } catch (Exception ex) {
                throw new RuntimeException("wrap:", ex);
            }
        }
    }

    /**
     * Temp space needed for this level: the entry's uncompressed size (JarEntry reports -1 when
     * unknown), or 0 for a directly opened jar, which is never copied.
     */
    public Long requiredTempfsSpace() {
        return jarEntry == null
            ? 0
            : entryAccess().getSize();
    }

    public String getManifestHash() {
        // Null until getJarShortDigest has produced a digest.
        return jarShortDigest == null ? null : Utils.encodeToStringOrNull(jarShortDigest.getManifestHash());
    }

    /**
     * Memoized; when the calculation throws, the error is logged and null is returned, and the
     * field stays null so the next call tries again.
     */
    public ZipTools.JarShortDigest getJarShortDigest() {
        if (jarShortDigest != null) {
            return jarShortDigest;
        }

        try {
            jarShortDigest = jarAccessFactory.calculateJarShortDigest(this);
        } catch (Exception e) {
            logger.error("Failed to calculate jarShortDigset for (%s) with exception: %s", this, e);
        }

        return jarShortDigest;
    }

    public JarAccess getParentJarAccess() {
        return this.parent;
    }

    /**
     * Once a temp file is acquired its path is reported, otherwise the unified path.
     */
    public String getJarName(){
        return tempFile != null
            ? tempFile.getPath()
            : getUnifiedPath();
    }

    /**
     * A plain path is returned as is; a nested path such as "/a/outer.jar!/lib/inner.jar" becomes
     * "jar:file:/a/outer.jar!/lib/inner.jar!/".
     */
    public String getUnifiedPath(){
        return !getPath().contains("!/")
            ? getPath()
            : "jar:file:" + getPath() + "!/";
    }

    /**
     * Records what caused the jar to be handled; the forEach methods mark every child
     * RECURSIVE_LOADING.
     */
    public enum InitiatedBy {
        CLASS_LOADING,
        JDK_NATIVE_LOADING,
        RECURSIVE_LOADING,
        SERVER_REQUEST,
        CLASS_PATH_ENTRY,
        CLASS_PATH_ENTRY_BY_MANIFEST,
        OTHER
    }

    /**
     * Created lazily by getCache and set to null by releaseResources, so a later getCache starts
     * an empty one.
     */
    Cache cache;

    public Cache getCache() {
        if (cache == null) {
            cache = new Cache();
        }
        return cache;
    }

    /**
     * Per-jar working state kept while the jar is processed: the event being built, entry hashes
     * and a class-methods map, plus debug traces.
     */
    public static class Cache {
        public VMEvent vmEvent;
        public DataEntriesMap<VMEventHelper.Hashes> entriesMap;

        public enum DebugInfo {
            NONE,
            BEFORE_TEMP_ALLOCATION,
            ON_TEMP_ALLOCATION_CALLBACK,
            ON_NOT_ENOUGH_TEMPFS_LIMIT,
            TEMPFILE_ALLOCATED,
            TEMPFILE_IS_DELETING,
            TEMPFILE_IS_NOT_REQUIRED,
            BEFORE_REPORT_MINIMAL_EVENT,
            MINIMAL_EVENT_FINALIZER,
            MINIMAL_EVENT_ON_COUNTDOWN,
            MINIMAL_EVENT_SENT_SUCCESSFULLY,
            MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR,
            JAR_DETAILS_RECEIVED,
            JAR_DETAILS_NONE,
            JAR_DETAILS_ALL_HASHES,
            BEFORE_REPORTING_NESTED,
            ALL_NESTED_REPORTED,
            NESTED_JAR_REPORTING_ERROR,
            BEFORE_REPORT_FULL_EVENT,
            FULL_EVENT_SENT_SUCCESFULLY,
            FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR,
            BEFORE_REPORT_CLASS_PATH_ATTRIBUTE
        }

        public ClassMethodsMap classMethodsMap = new ClassMethodsMap();

        // debug information about cache. Not used in core logic
        public DebugInfo lastDebugInfo = DebugInfo.NONE;
        /**
         * Grows only while jar-load debugging is enabled, because both addDebugInfo methods check
         * that flag first.
         */
        public List<String> debugInfoList = new ArrayList<>();

        /**
         * add debug information for further printing
         */
        public void addDebugInfo(DebugInfo di, String info) {
            if (Tweaks.DEBUG_JARLOAD) {
                lastDebugInfo = di;
                debugInfoList.add(Objects.toString(di) + ":" + info);
            }
        }

        /**
         * add debug information for further printing
         */
        public void addDebugInfo(DebugInfo di) {
            if (Tweaks.DEBUG_JARLOAD) {
                lastDebugInfo = di;
                debugInfoList.add(Objects.toString(di));
            }
        }

        @SuppressWarnings("unchecked")
        private String printEventDetails() {
            if (vmEvent == null) {
                return "null";
            }

            if (vmEvent.getEventPayload() == null) {
                return "<no-payload>";
            }

            if (!(vmEvent.getEventPayload() instanceof Map)) {
                return "<type:" + vmEvent.getEventPayload().getClass().getName() + ">";
            }

            Map<String, Object> loc = (Map)vmEvent.getEventPayload();
            return "[extractionMethod=" + loc.get("centralDirectoryExtractionMethod") + ", depth=" + loc.get("recursionDepth") +"]";
        }

        @Override
        public String toString() {
            return "Cache[entries=" + (entriesMap == null ? null : entriesMap.size())
                + ", debug=[" +lastDebugInfo + "; " + debugInfoList.stream().collect(Collectors.joining(", ")) + "], vmevent/details=" + printEventDetails() + "]";
        }
    }


    /**
     *  Stores the given temp file and, for a nested jar entry, copies the entry into it
     *  and opens the temp file as JarFile.
     *  Does nothing more if jarEntry == null (the jar itself is used then).
     */
    public void acquireResources(TempFilesFactory.TempFile tempFile) throws IOException {
        getCache(); // init cache
        this.tempFile = tempFile;

        if (jarEntry != null) {
            // we dump part of jar into temp file and open as JarFile for internal purposes
            this.path = tempFile.getAbsolutePath();

            // The entry bytes are read through the parent and overwrite whatever the temp file
            // already holds.
            withInputStream(is -> {
                Files.copy(
                    is,
                    tempFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
            });

            // From here on actualJar differs from originJar, so releaseResources will close this
            // copy.
            actualJar = new JarFile(tempFile, false);
        }
    }

    public void releaseResources() {
        // Only a jar this object opened itself (temp copy or reopened jar) is closed; an instance
        // that was never acquired or reopened has actualJar equal to originJar, so nothing is
        // closed.
        if (actualJar != originJar) {
            try {
                actualJar.close();
            } catch (IOException ex) {
                throw new RuntimeException("wrap:", ex);
            }
        }
        if (tempFile != null) {
            tempFile.delete();
        }

        this.cache = null;
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns the memoized hash without computing it; null until getHash has succeeded.
     */
    public String getHashLazy(){
        return hash;
    }

    private class CentralDirectoryHashNotInitializedException extends RuntimeException {
        public CentralDirectoryHashNotInitializedException(String s) {
            super(s);
        }
    }

    /**
     * Computes the hash from the short digest under reopen protection. A missing digest throws
     * CentralDirectoryHashNotInitializedException, but since it is not a retryable type,
     * doWithJarReopen rethrows it wrapped in a RuntimeException, which is what callers see.
     */
    public String getHash() throws CentralDirectoryHashNotInitializedException {
        if (hash != null) {
            return hash;
        }
        
        doWithJarReopen((jarAccess) -> {
            if (jarAccess == null || jarAccess.getJarShortDigest() == null) {
                throw new CentralDirectoryHashNotInitializedException(
                    "unexpected request: "
                    + "jarAccess=" + jarAccess + ", "
                    + "digest=" + (jarAccess == null ? null : jarAccess.getJarShortDigest()));
            }
            hash = Utils.encodeToStringOrNull(jarAccess.getJarShortDigest().getCentralDirectoryHash());
        });
        
        if (hash != null) {
            return hash;
        }

        // Reached when the digest exists but its central-directory hash encodes to null.
        throw new CentralDirectoryHashNotInitializedException(
            "central directory hash not initialized yet."); 
    }

    public URL getURL() {
        return url;
    }

    public String getSource() {
        return source;
    }

    /**
     * The URL wins over the source; children made by the forEach methods have a null URL, so their
     * source is returned.
     */
    public String getUrlOrSourceOrNull() {
        if (url != null) {
            return url.toString();
        }
        if (source != null) {
            return source;
        }
        return null;
    }

    /**
     * Creates a child for each entry that ZipTools recognizes as a jar; e.g. source
     * "jar:file:/a/x.jar!/" with entry "lib/y.jar" gives child source
     * "jar:file:/a/x.jar!/lib/y.jar!/". The callback owns each child, including acquiring and
     * releasing its resources.
     */
    public void forEachJarEntry(ThrowingConsumer<JarAccess, Exception> filter) {
        this.doWithJarReopen((JarAccess self) -> {
            Enumeration<JarEntry> entries = self.getJarFile().entries();
            for (JarEntry entry : Collections.list(entries)) {
                if (ZipTools.isJarFile(entry.getName())) {
                    JarAccess jarAccess =
                        new JarAccess(
                                    jarAccessFactory,
                                    this,
                                    null,
                                    null,
                                    path + "!/" + entry.getName(),
                                    source + entry.getName() + "!/",
                                    InitiatedBy.RECURSIVE_LOADING,
                                    entry);

                    filter.accept(jarAccess);
                }
            }
        });
    }

    /**
     * Every non-directory entry is wrapped in a temporary child only to expose its EntryAccess;
     * the child itself is not kept.
     */
    public void forEachEntry(ThrowingConsumer<EntryAccess, Exception> filter) {
        this.doWithJarReopen((JarAccess self) -> {
            Enumeration<JarEntry> entries = self.getJarFile().entries();
            for (JarEntry entry : Collections.list(entries)) {
                if (entry.isDirectory()) continue;
                JarAccess jarAccess =
                    new JarAccess(
                                jarAccessFactory,
                                this,
                                null,
                                null,
                                path + "!/" + entry.getName(),
                                source + entry.getName() + "!/",
                                InitiatedBy.RECURSIVE_LOADING,
                                entry);

                filter.accept(jarAccess.entryAccess());
            }
        });
    }

    public void forEachManifestClassPathEntry(ThrowingConsumer<String, Exception> filter) {
        doWithJarReopen(jarAccess -> {
            File parentFile = new File(jarAccess.getJarFile().getName()).getParentFile();
            // Manifest Class-Path entries are relative to the jar's directory, so they are
            // prefixed with its absolute path; an absolute URL entry is kept as it is.
            String jarDir = parentFile != null
                    ? parentFile.getAbsolutePath() + File.separator
                    : "";
            // The scheme test needs at least two characters before the colon; e.g. in
            // /opt/app/main.jar, "lib/a.jar" becomes "/opt/app/lib/a.jar", while "file:/x.jar" is
            // kept.
            Collection<String> manifestEntries = getJarLocalClassPath(getJarFile()).stream()
                    .filter(nested -> !nested.isEmpty())
                    .map(nested -> nested.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? nested : jarDir + nested)
                    .collect(Collectors.toList());
            for (String entry : manifestEntries) {
                filter.accept(entry);
            }
        });
    }

    public InitiatedBy getInitiatedBy() {
        return initiatedBy;
    }

    /**
     * Counts ancestors: 0 for a top-level jar, 1 for a jar nested directly in it, and at most 99.
     */
    public int getNestingLevel() {
        int recursionDepth = 0;
        JarAccess p = this.parent;
        // limit guards against a cyclic parent chain
        for (int i = 0; i < 99 && p != null; i++) {
            recursionDepth++;
            p = p.getParentJarAccess();
        }

        return recursionDepth;
    }

    /**
     * Sums the temp space of this level and every ancestor, since each nested level needs its own
     * extracted copy.
     */
    public long requiredTempfsSpaceWithParents() {
        return requiredTempfsSpace() + (parent != null ? parent.requiredTempfsSpaceWithParents() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when path, URL and source all match; hashCode XORs the same
        // three values, so the two stay consistent.
        if (obj instanceof JarAccess) {
            return Objects.equals(this.getPath(), ((JarAccess) obj).getPath()) &&
                    Objects.equals(this.getURL(), ((JarAccess) obj).getURL()) &&
                    Objects.equals(this.getSource(), ((JarAccess) obj).getSource());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getPath()) ^
                Objects.hashCode(this.getURL()) ^
                Objects.hashCode(this.getSource());
    }

    private void reopenJar() throws IOException {
        logger.trace("reopening jar: %s; by file name: %s", this, getJarFile().getName());
        // Reopens by the name of the current JarFile, without verification, and closes the one
        // it replaces unless that is the caller's originJar.
        final JarFile replaced = getJarFile();
        // The name is the temp file path once a nested jar has been acquired, otherwise the
        // original file name.
        this.actualJar = new JarFile(getJarFile().getName(), false);
        if (replaced != originJar) {
            replaced.close();
        }
    }

    /**
     * Retries func after reopening the jar when it failed because the jar was closed or its zip
     * data changed; other exceptions, and the third such failure, propagate wrapped in
     * RuntimeException.
     */
    private void doWithJarReopen(ThrowingConsumer<JarAccess, Exception> func) {
        try {
            int tries = 0;
            while (true) {
                // Trace: the first failure reopens and retries, the second does the same, and the
                // third still reopens before rethrowing, so func runs at most three times.
                tries++;
                try {
                    func.accept(this);
                    return; // success
                } catch (Exception e) {
                    if (!(
                        (e instanceof IOException)
                        || (e instanceof JDKAccessor.ZipFileInconsistentException)
                        || ZipTools.ZipFileClosedException.isZipFileClosedException(e))) {
                        throw e;
                    }
                    reopenJar();
                    if (tries >= 3) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("doWithJarReopen failed for url=%s with exception=%s",
                        this.getURL(),
                        e);

            // Every failure leaves this method as a RuntimeException, including non-retryable ones
            // rethrown at once.
            throw new RuntimeException("Wrapper:", e);
        }
    }

    private Collection<String> getJarManifestAttributeAsList(JarFile jarFile, String attrName) {
        // A null jar, a missing manifest, missing main attributes, an absent attribute or any
        // exception all give an empty list.
        try {
            if(jarFile == null)
                return Collections.emptyList();
            if (jarFile.getManifest() == null)
                return Collections.emptyList();
            if (jarFile.getManifest().getMainAttributes() == null)
                return Collections.emptyList();
            if (jarFile.getManifest().getMainAttributes().getValue(attrName) == null)
                return Collections.emptyList();

            // Values are split on runs of spaces, so "a.jar  b.jar" gives two entries and a URL
            // entry stays whole; a leading space yields an empty string.
            return Arrays.asList(jarFile.getManifest().getMainAttributes().getValue(attrName).split(" +"));
        } catch (Exception e) {
            logger.debug("Failed to get manifest attributes %s from jar %s due to exception: %s",
                    attrName,
                    com.lanmeno.crs.client.rework.jars.utils.Utils.toStringWithIdentityHash(jarFile),
                    e);

            return Collections.emptyList();
        }
    }
    // collect all jars from Class-Path and Boot-Class-Path
    private Collection<String> getJarLocalClassPath(JarFile jarFile) {
        // Class-Path entries come first, then Boot-Class-Path; duplicates are kept.
        List<String> jars = new ArrayList<>();
        jars.addAll(this.getJarManifestAttributeAsList(jarFile, Attributes.Name.CLASS_PATH.toString()));
        jars.addAll(this.getJarManifestAttributeAsList(jarFile, "Boot-Class-Path"));
        return jars;
    }

    @Override
    public String toString() {
        // Includes the parent's toString, so the output repeats the whole ancestor chain, and it
        // also computes the required temp space.
        return "JarAccess[parent=" + Objects.toString(parent)
             + ", url=" + url
             + ", originJar=" + originJar + ":" + (originJar == null ? null : originJar.getName())
             + ", actualJar=" + actualJar + ":" + (actualJar == null ? null : actualJar.getName())
             + ", className=" + (originJar == null ? null : originJar.getClass().getName())
             + ", path=" + path
             + ", source=" + source
             + ", hash=" + hash
             + ", sizeRequired=" + requiredTempfsSpace()
             + ", cache=" + Objects.toString(cache) + "]";
    }

    private static Logger logger() {
        return Logger.getLogger(JarAccess.class);
    }
}
