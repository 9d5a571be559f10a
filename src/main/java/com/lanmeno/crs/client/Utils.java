/*
 * Small helpers shared by the agent: hex encoding of digests and reading a stream to its end on
 * Java 8. Deadline turns a relative timeout into a fixed point on the wall clock, so several steps
 * can share one time budget.
 */
package com.lanmeno.crs.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utils() {
    }

    /**
     * Lower case hex of the bytes, null for null.
     */
    public static String encodeToStringOrNull(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits: byte -1 gives (-1 >> 4) & 0xf = 15 and
            // -1 & 0xf = 15, so "ff".
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * The rest of the stream (Java 8 has no InputStream.readAllBytes).
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[Tweaks.DEFAULT_BUFFER_SIZE];
        // Reads until read reports no more bytes; the stream is left open for the caller to close.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A point in time, and what remains of it.
     */
    public static final class Deadline {
        private final long atMillis;

        private Deadline(long atMillis) {
            this.atMillis = atMillis;
        }

        public static Deadline in(long amount, TimeUnit unit) {
            // Fixed at creation: Deadline.in(5, SECONDS) made at time T expires at T + 5000 ms,
            // however long the work takes.
            return new Deadline(currentTimeMillis() + unit.toMillis(amount));
        }

        public static boolean hasExpired(Deadline deadline) {
            return deadline.remainder(TimeUnit.MILLISECONDS) <= 0;
        }

        public long remainder(TimeUnit unit) {
            // Negative once the deadline has passed. Converting to a coarser unit truncates, so
            // 1999 ms remaining is 1 second.
            return unit.convert(atMillis - currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public String toString() {
            return "Deadline[remainder=" + remainder(TimeUnit.MILLISECONDS) + "ms]";
        }
    }
}
