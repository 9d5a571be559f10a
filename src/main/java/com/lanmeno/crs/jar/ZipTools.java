/*
 * Identifies a jar by digests, made with whatever MessageDigest the caller passes, of its raw
 * central directory bytes and of its manifest. getDigest picks the source. For a jar with a file,
 * it reads the tail of the file with random access. For a nested jar, it streams the whole jar and
 * keeps only its last chunks. Both paths find the ZIP end of central directory record by scanning
 * backwards for its signature, take the directory size from it and cut out the bytes just before
 * it. Inconsistent data raises ZipFileInconsistentException.
 */
package com.lanmeno.crs.jar;

import com.lanmeno.crs.client.JDKAccessor.ZipFileInconsistentException;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Digests of a jar's raw central directory and of its manifest.
 */
public class ZipTools {

    /**
     * Signature of the ZIP end of central directory record, compared as readInt reads it,
     * little-endian.
     */
    private static final int END_RECORD_SIGNATURE = 0x06054b50;
    /**
     * Fixed part of the end record. A comment of up to MAX_COMMENT_SIZE bytes may follow it, so
     * the record starts at most 22 + 65535 bytes before the end of the file.
     */
    private static final int END_RECORD_SIZE = 22;
    private static final int MAX_COMMENT_SIZE = 0xffff;

    public enum CentralDirectoryExtractionMethod {
        FILE,
        STREAM
    }

    public static class JarShortDigest {
        private final byte[] centralDirectoryHash;
        private final byte[] manifestHash;
        private final CentralDirectoryExtractionMethod centralDirectoryExtractionMethod;

        JarShortDigest(byte[] centralDirectoryHash, byte[] manifestHash, CentralDirectoryExtractionMethod method) {
            this.centralDirectoryHash = centralDirectoryHash;
            this.manifestHash = manifestHash;
            this.centralDirectoryExtractionMethod = method;
        }

        public byte[] getCentralDirectoryHash() {
            return centralDirectoryHash;
        }

        public byte[] getManifestHash() {
            return manifestHash;
        }

        public CentralDirectoryExtractionMethod getCentralDirectoryExtractionMethod() {
            return centralDirectoryExtractionMethod;
        }

        @Override
        public String toString() {
            return "JarShortDigest[cd=" + Utils.encodeToStringOrNull(centralDirectoryHash)
                    + ", manifest=" + Utils.encodeToStringOrNull(manifestHash)
                    + ", method=" + centralDirectoryExtractionMethod + "]";
        }
    }

    /**
     * Holds only the test below; it is not itself an exception type.
     */
    public static final class ZipFileClosedException {
        private ZipFileClosedException() {
        }

        /**
         * The JDK's IllegalStateException for a read from a closed zip file.
         */
        public static boolean isZipFileClosedException(Exception e) {
            // Matched by message text, so a closed-file error with any other message is not
            // recognized.
            return e instanceof IllegalStateException && "zip file closed".equals(e.getMessage());
        }
    }

    public static ZipTools createDefault() {
        return new ZipTools();
    }

    /**
     * Judged by name only and case-sensitive: "lib/a.JAR" does not count.
     */
    public static boolean isJarFile(String entryName) {
        return entryName.endsWith(".jar");
    }

    /**
     * A plain java.util.jar.JarFile, as the JDK opens it; not a subclass, not null.
     */
    public static boolean isJDKNative(JarFile jarFile) {
        return jarFile != null && jarFile.getClass() == JarFile.class;
    }

    /**
     * With a null stream the central directory is read from the jar's file, otherwise from the
     * stream, which holds the bytes of the jar (a nested one).
     */
    public JarShortDigest getDigest(MessageDigest digest, URL url, JarFile jarFile, InputStream in) throws IOException {
        final byte[] centralDirectory;
        final CentralDirectoryExtractionMethod method;
        // The file path needs a non-null jarFile. The stream path reads the stream to its end and
        // leaves it open.
        if (in == null) {
            centralDirectory = readCentralDirectory(jarFile.getName());
            method = CentralDirectoryExtractionMethod.FILE;
        } else {
            centralDirectory = readCentralDirectory(in, url);
            method = CentralDirectoryExtractionMethod.STREAM;
        }
        // digest() resets the MessageDigest, so the same instance can hash the manifest next
        // without carrying over state.
        final byte[] centralDirectoryHash = digest.digest(centralDirectory);
        // The manifest is read through jarFile in both modes; with no jarFile the manifest hash is
        // null.
        return new JarShortDigest(centralDirectoryHash, manifestHash(digest, jarFile), method);
    }

    private static byte[] manifestHash(MessageDigest digest, JarFile jarFile) throws IOException {
        // A missing jar or a missing META-INF/MANIFEST.MF entry gives a null hash rather than an
        // error.
        final ZipEntry manifest = jarFile == null ? null : jarFile.getEntry(JarFile.MANIFEST_NAME);
        if (manifest == null) {
            return null;
        }
        try (InputStream in = jarFile.getInputStream(manifest)) {
            return digest.digest(Utils.readAllBytes(in));
        }
    }

    private static byte[] readCentralDirectory(String path) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // Only the last 22 + 65535 bytes can hold the end record, so only they are read. A
            // 1000-byte file is read whole from offset 0; a 1,000,000-byte file is read from
            // 934443.
            final long tailStart = Math.max(0, file.length() - END_RECORD_SIZE - MAX_COMMENT_SIZE);
            final byte[] tail = new byte[(int) (file.length() - tailStart)];
            file.seek(tailStart);
            file.readFully(tail);
            final int end = findEndRecord(tail, path);
            final long size = centralDirectorySize(tail, end);
            // The directory is taken to end where the end record begins. With tailStart 934443,
            // the record at tail offset 65000 and a size of 3000, it spans file offsets 996443 to
            // 999443.
            final long start = tailStart + end - size;
            // A size larger than the bytes before the record gives a negative start and is
            // reported as inconsistent.
            if (start < 0) {
                throw new ZipFileInconsistentException("central directory out of range in " + path);
            }
            final byte[] centralDirectory = new byte[(int) size];
            file.seek(start);
            file.readFully(centralDirectory);
            return centralDirectory;
        }
    }

    private static byte[] readCentralDirectory(InputStream in, Object source) throws IOException {
        // only the last chunks are kept: the central directory and the end record close the jar
        final Deque<byte[]> chunks = new ArrayDeque<>();
        // The stream is read to its end, while memory stays bounded by
        // genericCentralDirectoryMaxChunks chunks whatever the jar's size.
        while (true) {
            final byte[] chunk = readChunk(in);
            // A zero-length chunk comes back only once the stream has no more bytes.
            if (chunk.length == 0) {
                break;
            }
            chunks.addLast(chunk);
            // Dropping the oldest chunk keeps the last N. A directory longer than they hold later
            // fails with a negative start: 16384 kept bytes, the record at 16000 and a size of
            // 20000 give start -4000.
            if (chunks.size() > Tweaks.genericCentralDirectoryMaxChunks) {
                chunks.removeFirst();
            }
        }
        final ByteArrayOutputStream tail = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) {
            tail.write(chunk);
        }
        final byte[] bytes = tail.toByteArray();
        // Offsets here are positions within the kept tail only, unlike the file path, which adds
        // tailStart.
        final int end = findEndRecord(bytes, source);
        final long start = end - centralDirectorySize(bytes, end);
        if (start < 0) {
            throw new ZipFileInconsistentException("central directory out of range in " + source);
        }
        // The copy stops before the end record, so the record itself is not hashed.
        return Arrays.copyOfRange(bytes, (int) start, end);
    }

    private static byte[] readChunk(InputStream in) throws IOException {
        final byte[] chunk = new byte[Tweaks.DEFAULT_BUFFER_SIZE];
        int filled = 0;
        // Keeps reading until the chunk is full or read returns no bytes, so a chunk is full
        // unless the stream ran out while it was being filled.
        for (int n; filled < chunk.length && (n = in.read(chunk, filled, chunk.length - filled)) > 0; ) {
            filled += n;
        }
        // A full chunk is returned as is; a partial one is trimmed, so chunk.length equals the
        // count of bytes read.
        return filled == chunk.length ? chunk : Arrays.copyOf(chunk, filled);
    }

    private static int findEndRecord(byte[] bytes, Object source) {
        // Scanning backwards returns the signature nearest the end. With fewer than 22 bytes there
        // is no candidate position, and the exception below is thrown.
        for (int i = bytes.length - END_RECORD_SIZE; i >= 0; i--) {
            if (readInt(bytes, i) == END_RECORD_SIGNATURE) {
                return i;
            }
        }
        throw new ZipFileInconsistentException("no end of central directory record in " + source);
    }

    private static long centralDirectorySize(byte[] bytes, int endRecord) {
        // The directory size is the unsigned 32-bit field at offset 12 of the end record; the mask
        // keeps values above 2^31 positive.
        return readInt(bytes, endRecord + 12) & 0xffffffffL;
    }

    /**
     * Little-endian, as ZIP stores its fields: bytes 01 02 03 04 give 0x04030201.
     */
    private static int readInt(byte[] bytes, int at) {
        return (bytes[at] & 0xff)
                | (bytes[at + 1] & 0xff) << 8
                | (bytes[at + 2] & 0xff) << 16
                | (bytes[at + 3] & 0xff) << 24;
    }
}
