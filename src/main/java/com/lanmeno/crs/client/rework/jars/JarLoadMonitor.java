/*
 * Watches jar loads and class-path entries and, for each jar source it can resolve, runs an
 * asynchronous pipeline of steps on a single daemon worker thread. The steps allocate a temp file,
 * feed manifest Class-Path entries back in as new sources, post events about the jar and its
 * nested jars, and post the full event last. Each nested jar gets its own pipeline, and the parent
 * waits on a countdown shared with the children. Counters and an in-progress set track outstanding
 * work, so that stop can poll them until everything drains or its deadline expires. getInstance
 * must set the client before any event is posted.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.Client;
import com.lanmeno.crs.client.Options;
import com.lanmeno.crs.client.PerformanceMetrics;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.rework.jars.utils.LRU;
import com.lanmeno.crs.client.rework.jars.utils.MyAtomicLongDebuggable;
import com.lanmeno.crs.client.rework.jars.utils.MySetDebuggable;
import com.lanmeno.crs.client.rework.jars.utils.async.AsyncPipeline;
import com.lanmeno.crs.client.rework.jars.utils.async.AsyncResourceHandler;
import com.lanmeno.crs.client.service.AbstractJarLoadMonitor;
import com.lanmeno.crs.jar.ZipTools;
import com.lanmeno.crs.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public final class JarLoadMonitor extends AbstractJarLoadMonitor {

    /**
     * Eagerly created singleton. Its constructor runs once, at class initialisation, and
     * getInstance only swaps the client in.
     */
    static private final JarLoadMonitor instance = new JarLoadMonitor();

    final private AtomicBoolean started = new AtomicBoolean();
    final private ExecutorService executorService;
    final private BlockingQueue<Runnable> executorServiceQueue;
    private volatile Utils.Deadline deadline;
    private volatile boolean terminated = false;
    final private Logger logger = Logger.getLogger(getClass());
    final private JarAccessFactory jarAccessFactory;

    final private TempFilesMonitor tempFilesMonitor;
    final private JarDetailsRequestMonitor jarDetailsRequestMonitor;

    final private SourceCache sourceCache;
    private Client client;

    /**
     * Incremented in submit before queuing and decremented in the task wrapper's finally block, so
     * it counts queued plus running tasks.
     */
    final private AtomicLong tasksInProgressCounter = new AtomicLong();
    final private AtomicLong tasksCompletedCounter = new AtomicLong();

    final private AtomicLong jarFilesCanceledDueToTempfsLimit = new AtomicLong();
    final private AtomicLong jarFilesCanceledTotal = new AtomicLong();

    /**
     * Counts Throwables that escaped a task; the wrapper in submit logs them instead of letting
     * them kill the worker thread.
     */
    final private AtomicLong unhandledExceptions = new AtomicLong();

    /**
     * Holds the JarAccess of every pipeline between its registration step and that step's
     * finalizer; stop waits while this set is non-empty.
     */
    final private MySetDebuggable<JarAccess> eventsProcessingInProgress = new MySetDebuggable<>("eventsProcessingInProgress");
    /**
     * Counts events posted but whose success or error callback has not yet fired; postEvent keeps
     * the increments and decrements paired.
     */
    final private MyAtomicLongDebuggable eventsSendingInProgress = new MyAtomicLongDebuggable("eventsSendingInProgress");

    /**
     * Read once in the constructor, so a later change to the option does not affect this
     * singleton.
     */
    final private boolean doNotifyJarLoad;

    private JarLoadMonitor() {
        MessageDigest digest = null;
        try {
            // The digest is handed to JarAccessFactory. If the algorithm is missing, the factory
            // gets null.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Failed to initialize SHA-256 MessageDigest: %s", e);
            stop(Utils.Deadline.in(0, TimeUnit.MILLISECONDS));
        }

        sourceCache = new SourceCache(Tweaks.jarCacheSize);
        jarAccessFactory = new JarAccessFactory(Tweaks.jarCacheSize, ZipTools.createDefault(), digest);

        executorServiceQueue = new LinkedBlockingQueue<>();
        // Core and maximum size are both 1, so all pipeline steps and monitor callbacks queued
        // here run one at a time in submission order. Daemon threads keep this worker from holding
        // the JVM open at exit.
        executorService = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, executorServiceQueue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        }) {
            @Override
            public Future<?> submit(Runnable task) {
                // The check uses strictly greater, so with a limit of 100 a submit is still
                // accepted at 100 waiting tasks, making 101. It is rejected only once 101 are
                // waiting. The running task does not count.
                if (executorServiceQueue.size() > Tweaks.jarLoadMonitorTaskQueueSize) {
                    throw new RuntimeException("TaskQueue size limit has been reached: " + Tweaks.jarLoadMonitorTaskQueueSize);
                }
                tasksInProgressCounter.incrementAndGet();
                // The wrapper catches every Throwable so that both counters are updated exactly
                // once per task, even when the task fails.
                return super.submit(() -> {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        unhandledExceptions.incrementAndGet();
                        logger.error("Exception while processing JarLoadMonitor task: %s", e);
                    } finally {
                        tasksCompletedCounter.incrementAndGet();
                        tasksInProgressCounter.decrementAndGet();
                    }
                });
            }
        };

        jarDetailsRequestMonitor = new JarDetailsRequestMonitor();
        tempFilesMonitor = new TempFilesMonitor();
        doNotifyJarLoad = Options.notifyJarLoad.isYes();
    }

    @Override
    public void start() {

        logger.trace("start");

        // The sub-monitors start before the class-path scan, because that scan begins pipelines
        // that call their waitFor methods.
        tempFilesMonitor.start();
        jarDetailsRequestMonitor.start();
        reportClassPathJars();
        // Clears a previous cancel() so that a later stop waits for work again.
        terminated = false;

    }

    @Override
    public void stop(Utils.Deadline deadline) {

        logger.trace("stop started, deadline=%s", deadline);

        // Polls every 10 ms until no work remains, the deadline has expired, cancel() has set
        // terminated, or the thread is interrupted. Work means in-progress pipelines, queued or
        // running tasks, unsent events, or sub-monitors still expecting requests.
        boolean workInProgress;
        int reportCounter = 0;
        do {
            long eventsProcessing = eventsProcessingInProgress.size();
            long tasksInProgress = tasksInProgressCounter.get();
            long tasksCompleted = tasksCompletedCounter.get();
            boolean expectingRequests = jarDetailsRequestMonitor.expectingRequests();
            boolean tempFilesExpectingRequests = tempFilesMonitor.expectingRequests();
            long eventsSending = eventsSendingInProgress.get();
            // An expired deadline forces this to false, which ends the loop after one final log
            // line even if work is still outstanding.
            workInProgress =
                    !Utils.Deadline.hasExpired(deadline)
                            && (
                            eventsProcessing > 0 ||
                                    tasksInProgress > 0 ||
                                    eventsSending > 0 ||
                                    expectingRequests ||
                                    tempFilesExpectingRequests
                    );
            try {
                if (terminated) {
                    logger.trace("cancel => break from stop method loop");
                    break;
                }
                reportCounter++;
                // Wraps at 500, so the progress line is logged on every 500th poll and once more
                // on the last pass, when workInProgress is false.
                reportCounter %= 500;
                if (0 == reportCounter || !workInProgress) {
                    logger.trace("stop in progress: deadline=%d, eventsProcessingInProgress=%d,  " +
                                    "tasksInProgressCounter=%d, eventsSendingInProgress=%d, " +
                                    "tasksCompletedCounter=%d, expectingDetails=%s:%s",
                            deadline.remainder(TimeUnit.MILLISECONDS),
                            eventsProcessing,
                            tasksInProgress,
                            eventsSending,
                            tasksCompleted,
                            expectingRequests,
                            tempFilesExpectingRequests
                    );
                }
                if (workInProgress) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                break;
            }
        } while (workInProgress);

        // The sub-monitors are stopped before the executor, so their pending waits end while the
        // worker thread still exists.
        jarDetailsRequestMonitor.stop(deadline);
        tempFilesMonitor.stop(deadline);

        // shutdownNow interrupts the running task and drops the queued ones, so any work left
        // after the deadline is abandoned.
        executorService.shutdownNow();

        // The last one message on stop.
        logger.trace("stop finished, exiting, deadline=%s, unhandledExceptions=%d",
                deadline, unhandledExceptions.get());

        if (Tweaks.DEBUG_JARLOAD) {
            logger.trace("unfinished work: ");
            jarDetailsRequestMonitor.stop(deadline);
            tempFilesMonitor.stop(deadline);
            eventsSendingInProgress.dump();
            eventsProcessingInProgress.dump();
            AsyncResourceHandler.dump();
            LRU.dump();
            logger.debug("canceled jars due to tempfs limit: %d", jarFilesCanceledDueToTempfsLimit.get());
            logger.debug("canceled jars in total: %d", jarFilesCanceledTotal.get());
        }
    }

    /**
     * The client is overwritten on every call, so the last caller's client is the one used for all
     * later posts.
     */
    public static JarLoadMonitor getInstance(Client client) {
        instance.client = client;
        return instance;
    }

    private void postEvent(VMEvent event) {
        // Every increment must be matched by exactly one decrement. The success and error
        // callbacks each decrement once, and a synchronous throw runs the error callback.
        // Previously registered callbacks still run first.
        eventsSendingInProgress.incrementAndGet(event);
        // Each wrapper receives the previously registered callback o and returns a new runnable.
        // The finally block decrements even when o throws.
        event.onSuccessAppend(o -> () -> {
            try {
                if (o != null) o.run();
            } finally {
                eventsSendingInProgress.decrementAndGet(event);
            }
        }).onErrorAppend(o -> () -> {
            try {
                if (o != null) o.run();
            } finally {
                eventsSendingInProgress.decrementAndGet(event);
            }
        });
        try {
            // A synchronous failure here is routed to the event's error callback, so step-level
            // onError handlers also run in this case.
            VMEventHelper.postVMJarLoadedEvent(client, event);
        } catch (Throwable e) {
            logger.trace("failed to post VMEvent: %s", e);
            event.callOnError();
        }
    }

    @Override
    public void notifyJarLoad(URL url, JarFile jarFile) {
        // Two independent gates, the option read at construction and a tweak checked on each call;
        // either one disables the callback.
        if (!doNotifyJarLoad) {
            return;
        }
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) {
            return;
        }
        try {
            logger.trace("notifyJarLoad: url(%s), jar(%s)", url,
                    com.lanmeno.crs.client.rework.jars.utils.Utils.toStringWithIdentityHash(jarFile));
            // The builder may return null for a URL it cannot turn into a source. Such URLs are
            // silently ignored.
            JarSource source = new JarSource.Builder().fromUrl(url).withCache(sourceCache).build();
            if (source != null) {
                logger.debug("Creating pipeline for url=%s and jar=%s ... %s", url, jarFile, source);
                // The JarFile already opened by the loader is passed to the factory along with the
                // source.
                processJarLoad(
                        AsyncPipeline.first(() -> jarAccessFactory.create(source, jarFile))
                );
            }
        } catch (Throwable e) {
            // Every Throwable is swallowed here, so a failure in this monitor never propagates
            // into the class-loading call that notified it.
            System.err.println("error: unexpected exception in CRS: " + e);
            if (Tweaks.DEBUG_JARLOAD) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyJarLoad(URL url) {
        if (!doNotifyJarLoad) {
            return;
        }
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CALLBACK) {
            return;
        }
        try {
            logger.trace("notifyJarLoad: url(%s)", url);
            JarSource source = new JarSource.Builder().fromUrl(url).withCache(sourceCache).build();
            if (source != null) {
                logger.debug("Creating pipeline for url=%s ... %s", url, source);
                processJarLoad(
                        AsyncPipeline.first(() -> jarAccessFactory.create(source))
                );
            }
        } catch (Throwable e) {
            System.err.println("error: unexpected exception in CRS: " + e);
            if (Tweaks.DEBUG_JARLOAD) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the three class-path and class-source callbacks. It checks only the global option,
     * because each caller has already checked its own tweak.
     */
    private void notifyClassPathEntryOrSourceSeen(String sourceString, JarAccess.InitiatedBy initiatedBy) {
        if (!doNotifyJarLoad) {
            return;
        }
        try {
            logger.trace("notifyClassPathEntryOrSourceSeen: source(%s), initiatedBy(%s)", sourceString, initiatedBy);
            // Parses a plain path string rather than a URL, and uses the same shared source cache.
            JarSource source = new JarSource.Builder().fromSource(sourceString).withCache(sourceCache).build();
            if (source != null) {
                logger.debug("Creating pipeline for source=%s ... %s", sourceString, source);
                processJarLoad(
                        AsyncPipeline.first(() -> jarAccessFactory.create(source, initiatedBy))
                );
            }
        } catch (Throwable e) {
            System.err.println("error: unexpected exception in CRS: " + e);
            if (Tweaks.DEBUG_JARLOAD) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyClassSourceSeen(String classPathEntry) {
        if (!doNotifyJarLoad) {
            return;
        }
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD) {
            return;
        }
        notifyClassPathEntryOrSourceSeen(classPathEntry, JarAccess.InitiatedBy.CLASS_LOADING);
    }

    @Override
    public void notifyClassPathEntrySeen(String classPathEntry) {
        if (!doNotifyJarLoad) {
            return;
        }
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) {
            return;
        }
        notifyClassPathEntryOrSourceSeen(classPathEntry, JarAccess.InitiatedBy.CLASS_PATH_ENTRY);
    }

    @Override
    public void notifyClassPathEntryByManifestSeen(String classPathEntry) {
        if (!doNotifyJarLoad) {
            return;
        }
        if (!Tweaks.ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH) {
            return;
        }
        notifyClassPathEntryOrSourceSeen(classPathEntry, JarAccess.InitiatedBy.CLASS_PATH_ENTRY_BY_MANIFEST);
    }

    @Override
    public void cancel() {
        // Only sets the flag. The stop loop sees it on its next pass and exits without waiting;
        // start() clears it again.
        terminated = true;
    }

    private void postJarError(JarAccess jarAccess, VMEventHelper.JarLoadProcessingError error, final Exception e) {
        // TEMPFS_LIMIT errors are counted separately for the debug summary printed at stop.
        if (error == VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT) {
            jarFilesCanceledDueToTempfsLimit.incrementAndGet();
        }
        postEvent(VMEventHelper.jarLoadEventWithError(null, jarAccess, error, e));
    }

    /**
     * The returned function starts the asynchronous allocation and then returns the next handler
     * right away. The pipeline only moves on when the allocation callback calls
     * handler.next().accept.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> allocateTempFile(AsyncPipeline<JarAccess> pipeline) {
        //
        // This steps allocates temp file which is used for spooling
        // JarSource on tempfs for further parsing.
        //
        // If this method returns null, then input ResourceHandler is
        // canceled instead.
        //
        // Method finalization: AsyncResourcesHandler (or its parent) have
        // registered appropriate finalizer which will clean up allocated
        // resources.
        //
        return handler -> {
            final JarAccess jarAccess = handler.getObject();
            jarAccess.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_TEMP_ALLOCATION);
            logger.trace("requesting temp file for jarAccess=%s; holder=%s", jarAccess, handler);
            // The option is in kilobytes while required space is in bytes. With a limit of 100,
            // jars needing more than 102400 bytes, counting their enclosing jars, are rejected.
            if (handler.getObject().requiredTempfsSpaceWithParents() > 1024 * Options.maxJarFileCacheSize.getLong()) {
                logger.trace("temp file allocation failure for jarAccess=%s, => not enough space (%s[Kb] limit); holder=%s",
                        jarAccess, Options.maxJarFileCacheSize.getLong(),
                        handler
                );
                jarAccess.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.ON_NOT_ENOUGH_TEMPFS_LIMIT);
                final InsufficientTempfsLimit exception =
                        new InsufficientTempfsLimit(
                                handler.getObject().requiredTempfsSpace(),
                                handler.getObject().requiredTempfsSpaceWithParents(),
                                handler
                        );
                // The error event is posted before cancelling, so the client still learns that
                // this jar was skipped.
                postJarError(handler.getObject(), VMEventHelper.JarLoadProcessingError.TEMPFS_LIMIT, exception);
                handler.cancel(exception);
                return null;
            }
            // The callback runs once the space is granted. The file is null when the jar needs no
            // spooling, for example when it can be read in place.
            tempFilesMonitor.waitFor(executorService, handler.getObject().requiredTempfsSpace(), file -> {
                logger.trace("temp file allocated jarAccess=%s, tempFile=%s; holder=%s", jarAccess, file, handler);
                if (file != null) {
                    jarAccess.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.TEMPFILE_ALLOCATED);
                    // The temp file is closed and deleted only by the finalizer, so it lives until
                    // the whole pipeline for this jar finishes. A null file means no spooling is
                    // needed, and no finalizer is set.
                    handler.finalizer = () -> {
                        jarAccess.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.TEMPFILE_IS_DELETING);
                        logger.trace("[allocateTempFile$finalizer] deleting temp file[%s] associated with jarAccess=%s; holder=%s", file, jarAccess, handler);
                        jarAccess.releaseResources();
                    };
                } else {
                    logger.trace("temp file is not required for jarAccess=%s; holder=%s", jarAccess, handler);
                    jarAccess.getCache().addDebugInfo(JarAccess.Cache.DebugInfo.TEMPFILE_IS_NOT_REQUIRED);
                }
                try {
                    jarAccess.acquireResources(file);
                } catch (IOException | RuntimeException e) {
                    // A failed copy cancels the pipeline, so its finalizers release the temp file
                    // and the in-progress entry.
                    handler.cancel(e);
                    return;
                }
                // This step's next handler is triggered only here, after resources are acquired,
                // so later steps never see an unspooled nested jar.
                handler.next().accept(jarAccess);
            });
            return handler.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportClassPathEntriesByManifest(AsyncPipeline<JarAccess> pipeline) {
        // Parse manifest files to get possible child jars:
        return handler -> {
            handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORT_CLASS_PATH_ATTRIBUTE);
            logger.trace("reporting jars initiated by class-path properties from manifest file for jarAccess=%s; holder=%s", handler.getObject(), handler);
            // Each manifest entry starts its own independent pipeline through the manifest
            // callback. This pipeline does not wait for those children.
            handler.getObject().forEachManifestClassPathEntry(classPath -> notifyClassPathEntryByManifestSeen(classPath));
            handler.next().accept(handler.getObject());
            return handler.next();
        };
    }

    /**
     * Posts a minimal event for the jar and waits for the client's answer on how many details it
     * wants. The pipeline continues only on the success path described below.
     */
    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportMinimalEventAndWaitDetails(AsyncPipeline<JarAccess> pipeline) {
        // Minimal event reporting:
        return handler -> {
            handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORT_MINIMAL_EVENT);
            PerformanceMetrics.logJarLoadEventReported();
            // The confirmed metric is logged whenever this handler finalizes, whether after a NONE
            // answer, a cancel, or normal completion.
            handler.finalizer = () -> {
                handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_FINALIZER);
                PerformanceMetrics.logJarLoadEventConfirmed();
            };
            final CountdownRunnable<AsyncResourceHandler<JarAccess>, RuntimeException, RuntimeException> runnable =
                    new CountdownRunnable<>(2, h -> {
                        handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_ON_COUNTDOWN);
                        h.next().accept(h.getObject());
                    }, (h, e) -> {
                        h.next().cancel(e);
                    });
            final VMEvent event =
                    VMEventHelper.prepareMinimalEvent(handler.getObject());
            event.onSuccess(() -> {
                handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_SENT_SUCCESSFULLY);
                logger.trace("(check if called) onSuccess: %s; holder=%s", handler.getObject(), handler);
                runnable.runOrDecrement(handler);
            });
            event.onError(() -> {
                handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.MINIMAL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                // If the minimal event failed, the pending details request is cancelled too, so
                // the details monitor stops expecting an answer for this jar.
                jarDetailsRequestMonitor.cancel(handler.getObject());
                runnable.cancel(handler, new RuntimeException("event for " + handler.getObject() + " was not sent."));
            });
            jarDetailsRequestMonitor.waitFor(executorService, handler.getObject(), (detailsLevel, cause) -> {
                handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.JAR_DETAILS_RECEIVED);
                logger.trace("(on response) jarAccess=%s, detailsLevel=%s, cause=%s; holder=%s", handler.getObject(), detailsLevel, cause, handler);
                // A non-null cause means the details request failed. It is wrapped and cancels the
                // countdown, and with it the later steps.
                if (null != cause) {
                    runnable.cancel(handler, new RuntimeException("wrap: ", cause));
                } else {
                    if (detailsLevel == VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel.NONE) {
                        handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.JAR_DETAILS_NONE);
                        // No further events are reported => run finalizer and exit
                        handler.finalize();
                        return;
                    }
                    assert detailsLevel == VmJarInfoRequestSupport.VmJarInfoRequest.DetailsLevel.ALL_HASHES;
                    handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.JAR_DETAILS_ALL_HASHES);
                    runnable.runOrDecrement(handler);
                }
            });
            postEvent(event);
            return handler.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportAllNestedJars(AsyncPipeline<JarAccess> pipeline) {
        // Nested jars reporting:
        return handler -> {
            handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORTING_NESTED);
            final JarAccess jarAccess = handler.getObject();
            logger.trace("report nested jars: jarAccess=%s; holder=%s", jarAccess, handler);
            final List<JarAccess> children = new ArrayList<>();
            // Collects the jar's nested entries as JarAccess objects before any child pipeline
            // starts, so the count is fixed.
            jarAccess.forEachJarEntry(entry -> children.add(entry));
            logger.trace("report nested jars: jarAccess=%s, children-N=%d; holder=%s",
                    jarAccess,
                    children.size(),
                    handler);
            VMEventHelper.prepareMinimalEvent(jarAccess);
            // The count is the parent's own slot plus one per child. For example, 3 children give
            // 4: the runOrDecrement(null) below uses one slot and each child's finalizer uses the
            // rest. In forced-full mode without ordering, only the parent slot counts, so the
            // parent proceeds without waiting for children.
            int minimum = 1;
            if (Tweaks.forceFullJarLoadedEvents && !Tweaks.keepNestedToParentOrderOnForceFull) {
                minimum = 1;
            } else {
                minimum += children.size();
            }
            final CountdownRunnable<JarAccess, Exception, RuntimeException> runnable =
                    new CountdownRunnable<>(minimum, h -> {
                        handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.ALL_NESTED_REPORTED);
                        handler.next().accept(handler.getObject());
                    }, (h, e) -> {
                        handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.NESTED_JAR_REPORTING_ERROR);
                        // Any failure in a child is reported as a NESTED_JAR error on the parent,
                        // and the parent pipeline is then cancelled.
                        postJarError(jarAccess, VMEventHelper.JarLoadProcessingError.NESTED_JAR, e);
                        handler.cancel(e);
                    });
            runnable.runOrDecrement(null);
            for (JarAccess child : children) {
                logger.trace("report nested entry (parent:%s)->(nested:%s); holder=%s", jarAccess, child, handler);
                // Each child runs through the full processJarLoad chain. A leading step links the
                // child's finalizer and error handler to the parent's countdown.
                processJarLoad(AsyncPipeline.first(() -> child)
                        .next(r -> h -> {
                            // The finalizer runs when the child pipeline finishes, whether it
                            // succeeds or not. This is what counts the child as done for the
                            // parent.
                            h.finalizer = () -> runnable.runOrDecrement(child);
                            h.errorHandler = error -> {
                                runnable.cancel(h.getObject(), new RuntimeException("nested jar processing exception", error));
                            };
                            h.next().accept(h.getObject());
                            return h.next();
                        }));
            }
            return handler.next();
        };
    }

    private Function<AsyncResourceHandler<JarAccess>, AsyncResourceHandler<JarAccess>> reportFullEvent(AsyncPipeline<JarAccess> pipeline) {
        return handler -> {
            handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.BEFORE_REPORT_FULL_EVENT);
            final JarAccess jarAccess = handler.getObject();
            logger.trace("postFull after all children, jarAccess=%s; holder=%s", jarAccess, handler);
            // The full event reuses the event cached on the JarAccess, which may be the same
            // object posted earlier as the minimal event. The success callback advances the
            // pipeline. An error records debug info and cancels the pipeline, which runs its
            // finalizers.
            VMEventHelper.prepareDetailed(jarAccess.getCache().vmEvent, jarAccess);
            jarAccess.getCache().vmEvent
                    .onSuccess(() -> {
                        handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.FULL_EVENT_SENT_SUCCESFULLY);
                        handler.next().accept(handler.getObject());
                    })
                    .onError(() -> {
                        handler.getObject().getCache().addDebugInfo(JarAccess.Cache.DebugInfo.FULL_EVENT_WAS_NOT_SENT_DUE_TO_ERROR);
                        handler.cancel(new RuntimeException("full event for " + jarAccess + " was not sent."));
                    });
            // Returns the next handler at once. That handler's step only runs when the success
            // callback accepts the JarAccess.
            postEvent(jarAccess.getCache().vmEvent);
            return handler.next();
        };
    }

    /**
     * Builds and starts a pipeline from whatever first step the caller supplied. notNull drops a
     * null JarAccess, the following steps attach error counting, a debug end-state check and
     * in-progress tracking, and the reporting steps follow.
     */
    public void processJarLoad(AsyncPipeline<JarAccess> pipeline) {
        if (Tweaks.forceFullJarLoadedEvents) {
            pipeline
                    .next(AsyncPipeline::notNull)
                    .step(handler -> handler.errorHandler = e -> jarFilesCanceledTotal.incrementAndGet())
                    .step(handler -> handler.finalizer = () -> {
                        if (!Tweaks.DEBUG_JARLOAD) return;
                        // In forced-full mode, the only expected end state is a successfully sent
                        // full event; anything else is logged as an error in debug builds.
                        if (handler.getObject().getCache().lastDebugInfo != JarAccess.Cache.DebugInfo.FULL_EVENT_SENT_SUCCESFULLY) {
                            logger.error("Unexpected state after processing jarAccess=(%s); holder=%s",
                                    com.lanmeno.crs.client.rework.jars.utils.Utils.toStringWithIdentityHash(handler.getObject()), handler);
                        }
                    })
                    .step(handler -> {
                        // The finalizer is set before add, and removal happens when this handler
                        // finalizes. stop therefore waits on this jar until its pipeline completes
                        // or is cancelled.
                        handler.finalizer = () -> eventsProcessingInProgress.remove(handler.getObject());
                        eventsProcessingInProgress.add(handler.getObject());
                    })
                    .next(this::allocateTempFile)
                    .next(this::reportClassPathEntriesByManifest)
                    .next(this::reportAllNestedJars)
                    .next(this::reportFullEvent)
                    .start(executorService);
        } else {
            pipeline
                    .next(AsyncPipeline::notNull)
                    .step(handler -> handler.errorHandler = e -> jarFilesCanceledTotal.incrementAndGet())
                    .step(handler -> handler.finalizer = () -> {
                        if (!Tweaks.DEBUG_JARLOAD) return;
                        final JarAccess.Cache.DebugInfo debugInfo = handler.getObject().getCache().lastDebugInfo;
                        // Without forced full events, a NONE details answer is also a valid end
                        // state, because that jar stops after its minimal event.
                        if (debugInfo != JarAccess.Cache.DebugInfo.JAR_DETAILS_NONE &&
                                debugInfo != JarAccess.Cache.DebugInfo.FULL_EVENT_SENT_SUCCESFULLY) {
                            logger.error("Unexpected state after processing jarAccess=(%s); holder=%s",
                                    com.lanmeno.crs.client.rework.jars.utils.Utils.toStringWithIdentityHash(handler.getObject()), handler);
                        }
                    })
                    .step(handler -> {
                        handler.finalizer = () -> eventsProcessingInProgress.remove(handler.getObject());
                        eventsProcessingInProgress.add(handler.getObject());
                    })
                    .next(this::allocateTempFile)
                    .next(this::reportClassPathEntriesByManifest)
                    .next(this::reportMinimalEventAndWaitDetails)
                    .step(handler -> {
                        // Unless exit is to be postponed, the jar leaves the in-progress set once
                        // its minimal event and details answer have been handled, so stop does not
                        // wait for nested and full reporting.
                        if (!Tweaks.postponeExitUntilNoUnconfirmedJars) {
                            eventsProcessingInProgress.remove(handler.getObject());
                        }
                    })
                    .next(this::reportAllNestedJars)
                    .next(this::reportFullEvent)
                    .start(executorService);
        }
    }

    private void reportClassPathJars(Collection<String> classPath) {
        for (String entry : classPath) {
            try {
                // Each entry is handled on its own, so one failing entry is logged and the
                // remaining entries are still reported.
                notifyClassPathEntrySeen(entry);
            } catch (Exception e) {
                logger.warning("unexpected problem handling ClassPath entry %s: %s", entry, e);
            }
        }
    }

    private void reportClassPathJars() {
        reportClassPathJars(getClassPathJarList());
    }

    private static List<String> getClassPathJarList() {
        // Splits the class path on the platform separator and keeps only entries ending in ".jar".
        // For "a.jar:classes:b.jar" on Unix, this gives a.jar and b.jar; directories and
        // differently cased extensions are dropped.
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.endsWith(".jar"))
                .collect(Collectors.toList());
    }

    private static class InsufficientTempfsLimit extends RuntimeException {
        /**
         * The message shows the sizes in bytes and the limit in kilobytes, as the option stores
         * it, plus the handler for context.
         */
        public InsufficientTempfsLimit(long size, long sizeWithParents, Object source) {
            super("File with size=" + size + "[bytes] (with parents=" + sizeWithParents + "[bytes]) is bigger " +
                    "than allowed tempfs consumption limit=" + Options.maxJarFileCacheSize.getLong() +
                    "[Kb]; holder=" + source);
        }
    }

}
