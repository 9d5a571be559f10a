/*
 * Keeps process-wide running totals of the jar load work in atomic counters. Each method adds to
 * one counter and logs the new total at debug level, so callers on any thread can report without
 * locking.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.util.logging.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the jar load work, logged at debug as they change.
 */
public final class PerformanceMetrics {

    private static final Logger logger = Logger.getLogger(PerformanceMetrics.class);

    private static final AtomicLong jarLoadEventsReported = new AtomicLong();
    private static final AtomicLong jarLoadEventsConfirmed = new AtomicLong();
    private static final AtomicLong jarWaitingTimeMs = new AtomicLong();
    /**
     * Net bytes held in temp files: logJarCacheCreated adds and logJarCacheDeleted subtracts, so
     * the total returns to zero once every created file has been reported deleted.
     */
    private static final AtomicLong jarCacheBytes = new AtomicLong();
    private static final AtomicLong jarLoadsPostponed = new AtomicLong();

    private PerformanceMetrics() {
    }

    public static void logJarLoadEventReported() {
        logger.debug("jar load events reported: %d", jarLoadEventsReported.incrementAndGet());
    }

    public static void logJarLoadEventConfirmed() {
        logger.debug("jar load events confirmed: %d", jarLoadEventsConfirmed.incrementAndGet());
    }

    public static void logJarWaitingTime(long ms) {
        // The log shows the running sum of all waits, not this single wait.
        logger.debug("waiting for temp files: %d ms in all", jarWaitingTimeMs.addAndGet(ms));
    }

    public static void logJarCacheCreated(long bytes) {
        logger.debug("temp files hold: %d bytes", jarCacheBytes.addAndGet(bytes));
    }

    public static void logJarCacheDeleted(long bytes) {
        logger.debug("temp files hold: %d bytes", jarCacheBytes.addAndGet(-bytes));
    }

    public static void logJarLoadPostponedDueToNoSpaceYet() {
        logger.debug("jar loads postponed for temp space: %d", jarLoadsPostponed.incrementAndGet());
    }
}
