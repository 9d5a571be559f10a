package com.lanmeno.crs.client;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Contains various parameters tuning client behaviour. Can be initialized through system properties (see each parameter for details).
 */
public final class Tweaks {

    /**
     * Full names look like "com.lanmeno.crs.client.enablePrettyPrint".
     */
    private static final String PACKAGE_PREFIX = "com.lanmeno.crs.";
    /**
     * This set must be declared before the property fields. Static initializers run in textual
     * order, and getStringProperty adds to this set while those fields initialize, so moving it
     * lower gives a NullPointerException at class load. The set records every full property name
     * that was looked up, so that dump can report them.
     */
    private static final Set<String> allProperties = Collections.synchronizedSet(new HashSet<>());

    //========================================================================
    //CRS: debug

    public static final boolean FORCE_TRACE_LOGGING = getBooleanProperty("force.trace.logging", false);

    //========================================================================
    //CRS: client communication

    /**
     * Pretty print JSON in any communication.
     */
    public static final boolean PRETTY_PRINT_JSON = getBooleanProperty("client.enablePrettyPrint", false);
    /**
     * Maximum number of retries for getRuntimeTokenRequest.
     */
    public static final int MAX_RETRIES = getIntProperty("client.getRuntimeTokenNumberOfRetries", 5);
    /**
     * Sleep time between retries of getRuntimeTokenRequest.
     */
    public static final long RETRY_SLEEP = getIntProperty("client.getRuntimeTokenSleepBetweenRetries", 3000);
    /**
     * Timeout while waiting for the next incoming message before determining that there are no more.
     * Specified in ms.
     */
    public static final long POLL_TIMEOUT = getIntProperty("service.queuePollTimeout", 50);
    /**
     * If true, will print via logger all JSONs sent and received.
     */
    public static final boolean DEBUG_REQUEST_ANY_JSON = getBooleanProperty("client.traceTraffic", false);

    //========================================================================
    //CRS: jar load

    public static final boolean DEBUG_JARLOAD = getBooleanProperty("jarload.debug", false);
    /**
     * The default follows DEBUG_JARLOAD, so that field has to stay declared above this one.
     * Otherwise the default would read an uninitialized false.
     */
    public static final boolean DEBUG_ASYNC_UTILS = getBooleanProperty("util.async.debug", DEBUG_JARLOAD);

    public static final boolean TRACE_CD_CONTENT = getBooleanProperty("jarload.debug.traceCDContent", false);
    public static final boolean ENABLE_NOTIFY_JAR_LOAD_BY_CLASSLOAD = getBooleanProperty("jarload.jarLoadByClassLoad", true);
    public static final boolean ENABLE_NOTIFY_JAR_LOAD_CALLBACK = getBooleanProperty("jarload.jarLoadByJarLoad", true);
    public static final boolean ENABLE_NOTIFY_JAR_LOAD_CLASS_PATH = getBooleanProperty("jarload.jarLoadByClassPath", true);

    /**
     * Prepare and send Central Directory hash.
     */
    public static final boolean sendCentralDirectoryHash = getBooleanPropertyDeprecated("jarload.sendCentralDirectoryHashOnRequest", true);
    /**
     * Prepare and send an array of hashes for all entries from Central Directory.
     */
    public static final boolean sendJarEntriesHashes = getBooleanPropertyDeprecated("jarload.sendJarEntriesHashesOnRequest", true);
    /**
     * Prepare and send an array of shaded hashes for all entries from Central Directory.
     */
    public static final boolean sendJarEntriesShadedHashes = getBooleanPropertyDeprecated("jarload.sendJarEntriesShadedHashesOnRequest", true);
    /**
     * Prepare and send an array and parent hierarchy of methods for all classes from Central Directory.
     */
    public static final boolean sendClassMethods = getBooleanProperty("jarload.sendClassMethods", false);

    /**
     * Search for JARs recursively when required by a received request.
     */
    public static final boolean recursiveJarDiscovery = getBooleanPropertyDeprecated("jarload.recursiveJarDiscoveryOnRequest", true);
    /**
     * Search for JARs recursively at jar loaded notification.
     */
    public static final boolean proactiveJarDiscovery = getBooleanPropertyDeprecated("jarload.proactiveRecursiveJarDiscoveryOnJarLoad", false);
    /**
     * Don't wait for recursive discovery to finish before sending the jar details request, default is wait.
     */
    public static final boolean nonBlockingJarDiscovery = getBooleanPropertyDeprecated("jarload.nonBlockingJarDiscovery", false);

    /**
     * The default is 1000*60*30 = 1,800,000 ms.
     */
    public static final int jarLoadedEventPreparingTimeout = getIntPropertyDeprecated("jarload.jarLoadedEventPreparingTimeout", 1000*60*30);    //30m
    /**
     * The default inherits jarLoadedEventPreparingTimeout, so this must stay below it. The same
     * applies to jarLoadMonitorTaskQueuePostponeTimeout.
     */
    public static final int tempfilesTimeToLive = getIntProperty("jarload.tempfilesTimeToLive", jarLoadedEventPreparingTimeout);
    /**
     * Notify about JAR loading using ZipFile instance if possible even if already processed
     */
    public static final boolean forceFullJarLoadedEvents = getBooleanProperty("jarload.forceFullJarLoadedEvents", false);
    /**
     * When true then waits for a jar request from backend after each class load processing.
     * Defaults to the value of forceFullJarLoadedEvents.
     */
    public static final boolean postponeExitUntilNoUnconfirmedJars = getBooleanProperty("jarload.postponeExitUntilNoUnconfirmedJars", forceFullJarLoadedEvents);
    /**
     * Keeps the order on a jarDetails request with the current order, the nested always goes first and top parent
     * is the last element when forceFullJarLoadedEvents is activated.
     * When false ths order is the reverse and top parent comes first.
     */
    public static final boolean keepNestedToParentOrderOnForceFull = getBooleanProperty("jarload.debug.keepNestedToParentOrderOnForceFull", true);
    /**
     * Enables searching for JARs in defining class loaders.
     */
    public static final boolean enableJarsFromClassLoaders = getBooleanProperty("jarload.enableFromClassLoaders", true);

    /**
     * Defines the source repository detector cache size.
     */
    public static final int jarCacheSize = getIntProperty("jarload.dedupSize", 500);

    public static final int jarLoadMonitorTaskQueueSize = getIntProperty("jarload.jarLoadMonitorTaskQueueSize", 10000);
    public static final int jarLoadMonitorTaskQueuePostponeLimit = getIntPropertyDeprecated("jarload.jarLoadMonitorTaskQueuePostponeLimit", 10000000);
    /**
     * The default comes from jarLoadedEventPreparingTimeout, declared earlier.
     */
    public static final int jarLoadMonitorTaskQueuePostponeTimeout = getIntPropertyDeprecated("jarload.jarLoadMonitorTaskQueuePostponeTimeout", jarLoadedEventPreparingTimeout);
    public static final int jarLoadMonitorTaskQueuePollTimeout = getIntPropertyDeprecated("jarload.jarLoadMonitorTaskQueuePollTimeout", 10);
    public static final int jarLoadMonitorTaskQueueIdleTimeout = getIntPropertyDeprecated("jarload.jarLoadMonitorTaskQueueIdleTimeout", 5000);

    public static final int jarLoadMonitorTaskQueueInitialConcurrency = getIntPropertyDeprecated("client.jarload.concurrency", 1);
    public static final int jarLoadMonitorTaskQueueConcurrencyOnShutdown = getIntPropertyDeprecated("client.jarload.concurrencyOnExit", 8);

    /**
     * The sleep time that can be used by the backend jar sender lifecycle loop. The last heartbeat defines the window
     * for more often runs.
     */
    public static final long HEARTBEAT_SLEEP = getIntProperty("jarload.pollingBackendSleepOnShutdown", 2000);
    /**
     * Several long values are read through getIntProperty. They are limited to the int range, and
     * a larger number fails to parse.
     */
    public static final long YIELD_SLEEP = getIntPropertyDeprecated("jarload.yieldSleepOnShutdown", 10);
    public static final long LAST_HEARTBEAT_BEFORE_DEADLINE = getIntPropertyDeprecated("jarload.moreOftenPollingsForLastMS", 1000);
    /**
     * This reads the same "jarload.dedupSize" property as jarCacheSize, so both always hold equal
     * values.
     */
    public static final int dedupSize = getIntProperty("jarload.dedupSize", 500);

    //========================================================================
    //CRS: event service

    public static final int MAX_QUEUE_SIZE = getIntProperty("eventService.maxQueueSize", 50000);
    public static final int MAX_WORKERS = getIntProperty("eventService.maxWorkers", 1);
    public static final int BATCH_SIZE = getIntProperty("eventService.batchSize", 1000);
    public static final int EVENT_MAX_RETRIES = getIntProperty("eventService.maxRetries", 3);
    public static final long EVENT_RETRY_SLEEP = getIntProperty("eventService.retrySleep", 100);
    public static final boolean DEBUG_EVENT_SERVICE = getBooleanProperty("eventService.debug", false);

    //========================================================================
    //CRS: jar take: zip tools

    public static final int DEFAULT_BUFFER_SIZE = getIntProperty("jarload.genericProvider.bufferSize", 0x2000);
    public static final int genericCentralDirectoryMaxChunks = getIntProperty("jarload.genericProvider.maxBuffers", 128);
    public static final boolean DEBUG_ZIPTOOLS = getBooleanProperty("jarload.debug.ziptools", false);

    //========================================================================
    //CRS: new  monitor

    public static final boolean USE_OLD_JAR_LOAD_MONITOR = getBooleanProperty("jarload.useOldImplementation", false);
    /**
     * This is the last link of a default chain: forceFullJarLoadedEvents, then
     * postponeExitUntilNoUnconfirmedJars, then this field. Setting only the first property flips
     * all three.
     */
    public static final boolean WAIT_ALL_JAR_REQUESTS = getBooleanProperty("jarload.waitForAllDetailsRequests", postponeExitUntilNoUnconfirmedJars);

    //========================================================================
    //CRS: logging

    public static final boolean UGLY_PRETTY_PRINT_FOR_DEBUG = getBooleanProperty("util.logging.prettyPrintForDebug", false);
    public static final boolean FORCE_PRINT_STACKTRACE_IN_ERROR = getBooleanProperty("util.logging.forceStacktraceInErrorLogEntry", false);

    //========================================================================
    //CRS: first call

    public static final String FIRST_CALL_49_CLASSES_PROCESSING_CHAIN = getStringProperty("firstCall.transformationChainLE49", "MIRROR_CLASS");
    public static final String FIRST_CALL_FORCE_USE_ADAPTER = getStringProperty("firstCall.forceUseAdapter", "DEFAULT");
    public static final boolean DEBUG_FIRST_CALLS = getBooleanProperty("firstCall.debug", false);
    public static final boolean PRINT_FIRST_METHODS = getBooleanProperty("firstCall.printReportedMethods", false);
    public static final boolean DUMP_TRANSFORMATION = getBooleanProperty("firstCall.dumpTransformations", false);
    public static final String DUMP_TRANSFORMATION_DIRECTORY = getStringProperty("firstCall.dumpDirectory", "./dump/");
    public static final boolean SCALA_BUG_WORKAROUND = getBooleanProperty("firstCall.disable_t55_adapter", true);
    public static final long T49_MAX_JARS_AMOUNT = getIntProperty("firstCall.t49_maxProxyJarsAmount", 100);
    public static final boolean BYPASS = getBooleanProperty("firstCall.bypass", false);

    //========================================================================
    //CRS: text constants

    public static final String malformedClassHash = "0000000000000000000000000000000000000000000000000000000000000000";

    //========================================================================
    //CRS: implementation

    private static boolean getBooleanPropertyDeprecated(String aName, boolean aDefault) {
        // The lookup happens before the check, so the name is still recorded for dump.
        boolean val = getBooleanProperty(aName, aDefault);
        // The warning is printed only when the property was set explicitly. The default is used
        // silently.
        if (isPropertySet(aName)) {
            System.err.println("WARNING: CRS property is deprecated " + aName + "=" + val);
        }
        return val;
    }

    private static boolean getBooleanProperty(String name, boolean booleanDefault) {
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value,
        // including a typo, silently becomes false.
        return Boolean.parseBoolean(
                getStringProperty(name, Objects.toString(booleanDefault))
        );
    }

    private static int getIntPropertyDeprecated(String aName, int aDefault) {
        int val = getIntProperty(aName, aDefault);
        // This prints the same warning as the boolean variant, but only when the property was set
        // explicitly.
        if (isPropertySet(aName)) {
            System.err.println("WARNING: CRS property is deprecated " + aName + "=" + val);
        }
        return val;
    }

    private static int getIntProperty(String name, int intDefault) {
        // A value that is not a decimal int throws NumberFormatException here. Because this runs
        // during static initialization, that failure surfaces as ExceptionInInitializerError, and
        // the class becomes unusable.
        return Integer.parseInt(
                getStringProperty(name, Objects.toString(intDefault))
        );
    }

    /**
     * Unlike getStringProperty, this check does not record the name.
     */
    private static boolean isPropertySet(String aName) {
        String fullPropertyName = PACKAGE_PREFIX + aName;
        try {
            // If the security policy forbids reading the property, it is reported as unset, so no
            // deprecation warning is shown.
            return null != System.getProperty(fullPropertyName);
        }
        catch (SecurityException e) {
            //no problem is expected here
        }
        return false;
    }

    private static String getStringProperty(String name, String stringDefault) {
        try {
            String fullPropertyName = PACKAGE_PREFIX + name;
            // The name is recorded before the read, so it is kept even when the read throws
            // SecurityException.
            allProperties.add(fullPropertyName);
            return System.getProperty(fullPropertyName, stringDefault);
        }
        catch (SecurityException e) {
            // FORCE_TRACE_LOGGING is itself read through this method. While that field is
            // initializing it is still false, so a failure on its own lookup is never reported.
            // Fields declared after it see the configured value.
            if (FORCE_TRACE_LOGGING) {
                System.err.println("WARNING: CRS using default property value " + PACKAGE_PREFIX + name + "=" + stringDefault + " due to JVM security policies");
            }
        }
        // This is reached only when the read was denied. The caller then gets the default, as if
        // the property were absent.
        return stringDefault;
    }

    /**
     * This passes to aDump each recorded full property name that is currently set as a system
     * property. It then forgets all recorded names, so a second call passes nothing until new
     * lookups happen.
     */
    public static void dump(Consumer<String> aDump) {
        // The loop walks a copy so that concurrent adds to the synchronized set do not cause
        // ConcurrentModificationException during iteration.
        for (String property : new HashSet<>(allProperties)) {
            // This is a plain read, so a SecurityException raised here propagates to the caller of
            // dump.
            if (System.getProperty(property) != null) {
                aDump.accept(property);
            }
        }
        // Names added by another thread between the copy and this clear are dropped without ever
        // being reported.
        allProperties.clear();
    }

}
