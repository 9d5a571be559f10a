/*
 * Pairs JarAccess objects waiting for a server decision with the VmJarInfoRequest messages
 * delivered through ServerRequestsService. waitFor parks a consumer under a key made of the JAR's
 * hash and name. The listener registered in the constructor takes the entry whose key matches the
 * request's central-directory hash and path and hands it the requested details level. cancel hands
 * a parked consumer a null level and an exception instead, and a counter of parked entries feeds
 * expectingRequests.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.service.ServerRequestsService;
import com.lanmeno.crs.util.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

public class JarDetailsRequestMonitor extends MonitorService {
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Goes up once per waitFor and down once per answered, canceled or replaced entry, so it
     * tracks the consumers still waiting.
     */
    private final AtomicLong taskInProgressCounter = new AtomicLong();

    @Override
    public void start() {
    }

    /**
     * True only when the WAIT_ALL_JAR_REQUESTS tweak is on and at least one consumer is still
     * parked.
     */
    public boolean expectingRequests() {
        return Tweaks.WAIT_ALL_JAR_REQUESTS && taskInProgressCounter.get() > 0;
    }

    /**
     * Only logs; parked entries stay in the map and their consumers are not called.
     */
    @Override
    public void stop(Utils.Deadline deadline) {
        logger.trace("stop (ntd) finished, deadline=%s; unfinished details requests: %d; task in progress counter: %d",
                deadline, detailsRequestToExpectMap.size(), taskInProgressCounter.get());
        if (Tweaks.DEBUG_JARLOAD) {
            for (String key : detailsRequestToExpectMap.keySet()) {
                logger.trace("unfinished details request: %s : %s", key, detailsRequestToExpectMap.get(key));
            }
        }
    }

    @Override
    public void cancel() {
    }

    private static class DetailsRequestToExpect {
        public final JarAccess jarAccess;
        public final ExecutorService executor;
        /**
         * Called with the details level and a null exception when the server answers, or with a
         * null level and an exception when the wait is canceled or replaced.
         */
        public final BiConsumer<VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel, Exception> consumer;

        public DetailsRequestToExpect(
                ExecutorService executor,
                JarAccess jarAccess,
                BiConsumer<VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel, Exception> consumer) {
            this.executor = executor;
            this.jarAccess = jarAccess;
            this.consumer = consumer;
        }

        @Override
        public String toString() {
            return "DetailsRequestToExpect[" + jarAccess + "]";
        }
    }


    /**
     * The remove here is atomic, so when the listener and cancel go for one key, only one of them
     * gets the entry and calls its consumer.
     */
    private final Map<String, DetailsRequestToExpect> detailsRequestToExpectMap = new ConcurrentHashMap<>();

    public JarDetailsRequestMonitor() {

        // register processVmJarInfoRequest as the listener for VmJarInfoRequest
        ServerRequestsService.addListener(VmJarInfoRequestSupport.VmJarInfoRequest.class, this::processVmJarInfoRequest);
    }

    /**
     * Must yield the same string as getKey(JarAccess) for the matching JAR, or the request finds
     * no parked entry.
     */
    private String getKey(VmJarInfoRequestSupport.VmJarInfoRequest request) {
        return request.getCDHash() + ":" + request.getPath();
    }

    private String getKey(JarAccess ja) {
        return ja.getHash() + ":" + ja.getJarName();
    }

    /**
     * A request with no parked entry, whether never awaited, already answered or canceled, is only
     * logged.
     */
    private void processVmJarInfoRequest(VmJarInfoRequestSupport.VmJarInfoRequest request) {
        logger.trace("requested processVmJarInfoRequest: " + request);
        DetailsRequestToExpect expect = detailsRequestToExpectMap.remove(getKey(request));

        if (expect == null) {
            logger.warning("Failed to process vmJarInfoRequest=("+ request + "), there is no corresponding request in queue");
            return;
        }

        // The JarAccess is marked as server-requested before its consumer runs, so the consumer
        // already sees the new origin.
        expect.jarAccess.setInitiatedBy(JarAccess.InitiatedBy.SERVER_REQUEST);

        logger.trace("task processVmJarInfoRequest: " + request);
        try {
            expect.consumer.accept(request.getDetailsLevel(), null);
        }
        finally {
            // The counter drops even when the consumer throws, keeping it equal to the entries
            // still parked.
            taskInProgressCounter.decrementAndGet();
        }
    }

    /**
     * Does nothing if no entry is parked under the JAR's key; otherwise the consumer gets a null
     * level and a "canceled" RuntimeException.
     */
    public void cancel(JarAccess ja) {
        logger.trace("canceling waiting for detail level request for %s", ja);
        DetailsRequestToExpect dr = detailsRequestToExpectMap.remove(getKey(ja));
        if (null != dr) {
            dr.consumer.accept(null, new RuntimeException("canceled"));
            taskInProgressCounter.decrementAndGet();
        }
    }

    public void waitFor(ExecutorService executor,
            JarAccess jarAccess,
            BiConsumer<VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel, Exception> consumer) {
        logger.trace("schedule waiting for detail level request for %s", jarAccess);

        // Checked before the insert, so the map can hold one entry above the limit: with a limit
        // of 10, the call that finds 10 entries still adds an 11th, and the next one throws.
        if (detailsRequestToExpectMap.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
            logger.error("JarDetailsRequestMonitor queue limit has been reached (jarLoadMonitorTaskQueueSize == %d)", Tweaks.jarLoadMonitorTaskQueueSize);
            throw new RuntimeException("limit reached: detailsRequestToExpectMap.size[" + detailsRequestToExpectMap.size() + "] > Tweaks.jarLoadMonitorTaskQueueSize[" + Tweaks.jarLoadMonitorTaskQueueSize + "]");
        }

        // Raised before the put so the replaced branch can lower it again, leaving the count
        // unchanged when an entry is replaced.
        taskInProgressCounter.incrementAndGet();

        // A second wait with the same key replaces the first, which is canceled as cancel(JarAccess)
        // does, so its consumer still runs and the counter counts only the waiting one.
        DetailsRequestToExpect replaced = detailsRequestToExpectMap.put(getKey(jarAccess), new DetailsRequestToExpect(executor, jarAccess, consumer));
        if (null != replaced) {
            replaced.consumer.accept(null, new RuntimeException("replaced"));
            taskInProgressCounter.decrementAndGet();
        }
    }
}
