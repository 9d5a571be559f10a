/*
 * Rations temp JAR files against a shared space budget. waitFor reserves the requested size and
 * creates the file, handing it straight to the consumer, or parks the request in a queue when the
 * budget is short. When a created temp file is deleted its size returns to the budget and the
 * parked requests are tried again in queue order, their consumers running on the request's
 * executor when one was given.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.Options;
import com.lanmeno.crs.client.PerformanceMetrics;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.runtime.utils.TempFilesFactory.TempFile;
import com.lanmeno.crs.util.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class TempFilesMonitor extends MonitorService {
    /**
     * The budget is 1024 times the maxJarFileCacheSize option, read once when the class loads; no
     * single request may exceed it.
     */
    private static final long maxLimit = 1024 * Options.maxJarFileCacheSize.getLong();

    /**
     * Space still free; createTempFile takes a request's size off it and the delete callback puts
     * it back.
     */
    private final AtomicLong currentLimit = new AtomicLong(maxLimit);
    private final TempFile dummy = null;
    /**
     * Requests waiting for space, in arrival order; drained by retryPostponed and cleared by stop.
     */
    private final Queue<TempFileRequest> queue = new ConcurrentLinkedQueue<>();
    private final Logger logger = Logger.getLogger(getClass());

    @Override
    public void start() {
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        logger.trace("stop (ntd) finished, exiting, deadline=%s, unfinished temp file requests=%d, current limit=%d", deadline, queue.size(), currentLimit.get());
        if(Tweaks.DEBUG_JARLOAD) {
            for (TempFileRequest tfr : queue) {
                logger.trace("unfinished temp file request: %s", tfr);
            }
        }

        // Requests dropped here are never given a file, since only retryPostponed hands files to
        // parked requests.
        queue.clear();
    }

    @Override
    public void cancel() {
    }

    private static class TempFileRequest {
        public final long size;
        public final ExecutorService executor;
        public final Consumer<TempFile> consumer;
        /**
         * Creation time, from which accept reports how long the request waited.
         */
        public final long ms;

        public TempFileRequest(
                ExecutorService executor,
                long size,
                Consumer<TempFile> consumer) {
            this.executor = executor;
            this.size = size;
            this.consumer = consumer;
            this.ms = Utils.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "TempFileRequest[" + this.size + "]";
        }

        /**
         * With an executor the consumer runs as a submitted task, so accept may return before it
         * has run; without one it runs on the caller's thread.
         */
        public void accept(TempFile tf, Exception e) {
            PerformanceMetrics.logJarWaitingTime(Utils.currentTimeMillis() - this.ms);
            if (executor != null) {
                executor.submit(() -> this.consumer.accept(tf));
            } else {
                this.consumer.accept(tf);
            }
        }
    }

    private TempFile createTempFile(TempFileRequest request) throws IOException {
        // Reserves first and undoes on overdraw: with 100 left, a request of 150 drops the counter
        // to -50, it is raised back to 100, and null is returned.
        if (currentLimit.addAndGet(-request.size) < 0) {
            currentLimit.addAndGet(request.size);
            return null;
        }

        TempFile tf;
        try {
            // Registered per file, so each deletion returns exactly that request's size before
            // retrying the queue; a failed retry is logged, not passed to the deleting code.
            tf = TempFilesFactory.createTempJarFile(tmpf -> { // invoked when the temp file is deleted
                logger.trace("on tempfile delete: %s [%d]", Objects.toString(tmpf), request.size);
                PerformanceMetrics.logJarCacheDeleted(request.size);
                currentLimit.addAndGet(request.size);
                try {
                    retryPostponed();
                } catch (Exception e) {
                    logger.error("onRelease method failed: %s", e);
                }
            });
        } catch (IOException e) {
            // The space is given back if making the file failed.
            currentLimit.addAndGet(request.size);
            throw e;
        }

        // A null file from the factory gives the reserved size back as well.
        if (tf != null) {
            PerformanceMetrics.logJarCacheCreated(request.size);
        } else {
            currentLimit.addAndGet(request.size);
        }

        return tf;
    }

    public synchronized boolean expectingRequests() {
        return Tweaks.WAIT_ALL_JAR_REQUESTS && queue.size() > 0;
    }

    /**
     * Each queued request is tried once per pass: with 100 free and queued sizes 80, 50 and 20,
     * the 80 and 20 get files and only the 50 goes back.
     */
    private synchronized void retryPostponed() throws IOException {
        TempFileRequest request = null;
        List<TempFileRequest> requests = new ArrayList<>();

        // The whole queue is drained; requests that still do not fit go back at the tail, in the
        // same order. They go back as well when a pass fails, with the request whose temp file
        // could not be made.
        try {
            while (null != (request = queue.poll())) { // there could be few requests
                TempFile tf = createTempFile(request);
                if(tf != null) {
                    // Retried requests get their files through accept, on their executor when one
                    // was given.
                    request.accept(tf, null);
                } else {
                    requests.add(request);
                }
            }
        } catch (IOException e) {
            requests.add(request);
            throw e;
        } finally {
            queue.addAll(requests);
        }
    }


    public void waitFor(ExecutorService executor, long size, Consumer<TempFile> consumer) {
        logger.trace("requested temp file with size %d", size);

        if (size == 0) {
            // A zero size reserves nothing, and the consumer gets the dummy field, which is null.
            consumer.accept(this.dummy);
            return;
        }

        // Such a request could not fit even into an empty budget, so it is refused instead of
        // parked.
        if (size > maxLimit) {
            throw new RuntimeException("unexpected request size=" + size + " > maxLimit=" + maxLimit);
        }

        TempFile tf = null;
        try {
            // Trying and parking hold the lock that retryPostponed takes, so space freed in between
            // is retried only once the request is parked.
            synchronized (this) {
                tf = createTempFile(new TempFileRequest(executor, size, consumer));

                if (tf == null) {
                    // Checked before adding, so the queue can hold one request more than
                    // jarLoadMonitorTaskQueueSize.
                    if (queue.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
                        logger.error("TempFilesMonitor queue limit has been reached (%d)", Tweaks.jarLoadMonitorTaskQueueSize);
                        throw new RuntimeException("limit reached: TempFilesMontor.queue.size[" + queue.size() + "] > Tweaks.jarLoadMonitorTaskQueueSize[" + Tweaks.jarLoadMonitorTaskQueueSize + "]");
                    }

                    PerformanceMetrics.logJarLoadPostponedDueToNoSpaceYet();
                    queue.add(new TempFileRequest(executor, size, consumer));
                    return;
                }
            }
            // A file obtained at once goes to the consumer on the calling thread, outside the
            // lock, even when an executor was given.
            consumer.accept(tf);
        } catch (IOException e) {
            // An IOException from creating the file, whose space has already been given back, is
            // rethrown unchecked.
            throw new RuntimeException("temp file is not allocated (size=" + size + "): ", e);
        }
    }
}
