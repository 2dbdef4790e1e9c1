/*
 * Sets up tracing for a Lambda runtime. When the class loads, it copies MELRAVO_ environment
 * variables into properties, forces the instrumentation and integration settings, adds aliases for
 * melravo.lambda. keys and picks a reporting channel. Unless the runtime is disabled, it then
 * installs the Lambda application info provider, the monitoring data reporter and any error
 * listeners found on the classpath. initialize runs environment initialization at most once,
 * either directly, in the background (async mode) or deferred (delayed mode), and then opens a
 * latch. The waitUntilInitialized overloads block on that latch and afterwards on the stored init
 * task. The API key is shared static state: it is read from properties and can be replaced through
 * the initialize and wait overloads.
 */
package com.melravo.trace.lambda.core;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.initialize.EnvironmentAsyncInitializer;
import com.melravo.trace.common.initialize.EnvironmentInitializerManager;
import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.property.MutablePropertyAccessor;
import com.melravo.trace.common.property.PropertyAccessor;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.app.LambdaApplicationInfoProvider;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.report.StandardMonitoringDataReporter;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public final class LambdaSupport {

    /**
     * Base URL used only when melravo.report.rest.local is true and no base URL is configured.
     */
    private static final String LOCAL_COLLECTOR_URL = "http://localhost:3333";

    private static final Logger logger = LoggerFactory.getLogger(LambdaSupport.class);

    /**
     * Both flags are read once, at class load, and only from environment variables, so properties
     * set later have no effect on them.
     */
    private static final boolean disabled = Boolean.parseBoolean(getEnvVarCaseInsensitive("MELRAVO_LAMBDA_DISABLE"));
    private static final boolean debugEnabled = Boolean.parseBoolean(getEnvVarCaseInsensitive("MELRAVO_LAMBDA_DEBUG_ENABLE"));

    /**
     * Stays null unless the init mode is async or delayed. It is written inside the synchronized
     * initialize and read by the wait methods once the latch has opened.
     */
    private static InitTask initializationTask = null;

    /**
     * Copy-on-write, so onError can iterate over the listeners while other threads add or remove
     * them.
     */
    private static final List<LambdaErrorListener> errorListeners = new CopyOnWriteArrayList<>();

    /**
     * Guarded by the class lock in initialize; other threads wait on the latch, not on this flag.
     */
    private static boolean initialized = false;
    private static final CountDownLatch initializedLatch = new CountDownLatch(1);

    /**
     * Volatile so that a key stored by setApiKey on one thread is seen by threads that call
     * getApiKey.
     */
    private static volatile String apiKey;

    static {

        // Runs even when disabled, so that melravo.trace.integrations.disable is set from the
        // flag.
        initializeProperties();

        // When disabled, only the properties are set; no provider or reporter is installed and no
        // listeners are discovered.
        if (!disabled) {

            MonitoringSupport.setApplicationInfoProvider(new LambdaApplicationInfoProvider());
            MonitoringSupport.setMonitoringDataReporter(new StandardMonitoringDataReporter());

            registerErrorListenersFromClasspath();

        }

    }

    private LambdaSupport() {

    }

    /**
     * Only two spellings are looked up: the upper-cased name first, then the name exactly as
     * passed in.
     */
    private static String getEnvVarCaseInsensitive(String envVarName) {

        String envVarValue = System.getenv(StringUtils.toUpperCase(envVarName));

        if (envVarValue != null) {

            return envVarValue;

        }

        return System.getenv(envVarName);

    }

    /**
     * Order matters. Environment values go in first, and the forced instrumentation and
     * integration values then override them. Aliases come before report setup, which reads
     * melravo.report.rest.local. Report defaults are added after aliasing, so they get no
     * alias. A non-mutable accessor only has its API key read.
     */
    public static void initializeProperties() {

        // Only a mutable accessor can be written. With any other accessor, no properties are added
        // and only the API key below is read.
        PropertyAccessor propertyAccessor = PropertyUtils.PROPERTY_ACCESSOR;

        if (propertyAccessor instanceof MutablePropertyAccessor) {

            initializePropertiesFromEnvironmentVariables((MutablePropertyAccessor) propertyAccessor);

            initializeInstrumentationProperties((MutablePropertyAccessor) propertyAccessor);

            initializeIntegrationProperties((MutablePropertyAccessor) propertyAccessor);

            addLambdaAliasesOfProperties((MutablePropertyAccessor) propertyAccessor);

            initializeMonitoringDataReportProperties((MutablePropertyAccessor) propertyAccessor);

        }

        // Read after the property steps, so a key supplied through the copied environment
        // variables can be found.
        apiKey = PropertyUtils.getApiKey();

        if (apiKey == null) {

            logger.warn("API key is not set, so no monitoring data will be reported");

        }

    }

    /**
     * Only MELRAVO_ and X_MELRAVO_ variables are copied, with values trimmed. For example,
     * x_melravo_api_key becomes melravo.api.key. Every underscore turns into a dot, and the name
     * is lower-cased, as every property is read.
     */
    private static void initializePropertiesFromEnvironmentVariables(MutablePropertyAccessor propertyAccessor) {

        final Map<String, String> envMap = System.getenv();
        for (final Map.Entry<String, String> e : envMap.entrySet()) {

            // Upper-casing lets melravo_foo and MELRAVO_FOO both match the prefix checks below.
            String envVarName = StringUtils.toUpperCase(e.getKey());
            String envVarValue = e.getValue().trim();

            // X_MELRAVO_FOO and MELRAVO_FOO map to the same key. If both are set, the one
            // iterated last wins, and System.getenv gives no order.
            if (envVarName.startsWith("X_MELRAVO_")) {

                // Ignore the 'X_' prefix if present
                envVarName = envVarName.substring("X_".length());

            }

            if (envVarName.startsWith("MELRAVO_")) {

                // Example: MELRAVO_LAMBDA_INIT_MODE becomes melravo.lambda.init.mode, which is the
                // key doInitialize reads.
                String normalizedEnvVarName = envVarName.replace("_", ".").toLowerCase(Locale.ENGLISH);

                propertyAccessor.putProperty(normalizedEnvVarName, envVarValue);

            }

        }

    }

    /**
     * These values are always written, so the three instrumentation switches are off whatever the
     * environment variables copied before them held.
     */
    private static void initializeInstrumentationProperties(MutablePropertyAccessor propertyAccessor) {

        // Bootstrap
        propertyAccessor.putProperty("melravo.trace.instrument.bootstrap.enable", String.valueOf(false));

        // Helper
        propertyAccessor.putProperty("melravo.trace.instrument.helper.enable", String.valueOf(false));

        // Type validation
        propertyAccessor.putProperty("melravo.trace.instrument.type.validation.enable", String.valueOf(false));

    }

    /**
     * Integrations are disabled exactly when MELRAVO_LAMBDA_DISABLE is true. This overrides a
     * MELRAVO_TRACE_INTEGRATIONS_DISABLE value copied earlier.
     */
    private static void initializeIntegrationProperties(MutablePropertyAccessor propertyAccessor) {

        // Integration
        propertyAccessor.putProperty("melravo.trace.integrations.disable", String.valueOf(disabled));

    }

    /**
     * Example: melravo.lambda.report.rest.local=true also yields
     * melravo.report.rest.local=true. Aliases are collected first so the accessor's map is not
     * changed while it is iterated.
     */
    private static void addLambdaAliasesOfProperties(MutablePropertyAccessor propertyAccessor) {

        final Map<String, String> props = propertyAccessor.getProperties();

        final Map<String, String> aliasProps = new HashMap<>();
        for (final Map.Entry<String, String> e : props.entrySet()) {

            String propName = e.getKey();

            if (propName.startsWith("melravo.lambda.")) {

                // Example: melravo.lambda.init.mode gives melravo.init.mode, because the substring
                // drops the 15-character melravo.lambda. prefix.
                String aliasPropName = "melravo." + propName.substring("melravo.lambda.".length());

                aliasProps.put(aliasPropName, e.getValue());

            }

        }

        for (final Map.Entry<String, String> e : aliasProps.entrySet()) {

            // Existing properties are not overridden by their Lambda aliases
            propertyAccessor.putPropertyIfAbsent(e.getKey(), e.getValue());

        }

    }

    /**
     * Exactly one composite channel flag is set: REST, unless
     * melravo.lambda.report.cloudwatch.enable is true, in which case CloudWatch.
     */
    private static void initializeMonitoringDataReportProperties(MutablePropertyAccessor propertyAccessor) {


        // Defaults to false, so REST reporting is chosen when nothing is configured.
        boolean reportOverCloudWatchEnable = propertyAccessor.getBooleanProperty("melravo.lambda.report.cloudwatch.enable", false);

        if (!reportOverCloudWatchEnable) {

            // Enable REST-based reporting unless explicitly configured
            if (!propertyAccessor.hasProperty("melravo.lambda.report.rest.enable")) {

                propertyAccessor.putProperty("melravo.lambda.report.rest.enable", "true");

            }

            // Only set the base URL if it is not configured explicitly
            if (!propertyAccessor.hasProperty("melravo.lambda.report.rest.baseurl")) {

                // Read without the lambda segment; the alias step above lets
                // melravo.lambda.report.rest.local set it too.
                boolean useLocalCollector = propertyAccessor.getBooleanProperty("melravo.report.rest.local", false);

                // Use the local collector URL only if explicitly requested, otherwise determine the collector endpoint from the current region
                if (useLocalCollector) {

                    // Plain HTTP to the local host on port 3333; unlike the regional endpoint, no
                    // v1/ path is appended.
                    propertyAccessor.putProperty("melravo.lambda.report.rest.baseurl", LOCAL_COLLECTOR_URL);

                } else {


                    // The host is the region-prefixed collector name, or the bare name when no
                    // region is known. The v1/ path always follows, and only the scheme depends on
                    // usehttp.
                    String collectorEndpoint = getCollectorEndpoint();
                    if (propertyAccessor.getBooleanProperty("melravo.lambda.report.rest.usehttp", false)) {

                        // Developer explicitly requested HTTP protocol
                        propertyAccessor.putProperty("melravo.lambda.report.rest.baseurl", "http://" + collectorEndpoint + "/" + "v1/");

                    } else {

                        // HTTPS protocol by default
                        propertyAccessor.putProperty("melravo.lambda.report.rest.baseurl", "https://" + collectorEndpoint + "/" + "v1/");

                    }

                }

            }

            // Report monitoring data over a composite channel
            propertyAccessor.putProperty("melravo.lambda.report.rest.composite.enable", "true");

        } else {

            // Enable CloudWatch-based reporting
            propertyAccessor.putProperty("melravo.lambda.report.cloudwatch.composite.enable", "true");

        }

    }

    /**
     * The synchronized lock and the flag together make doInitialize run at most once; concurrent
     * callers block until the first one finishes. If doInitialize throws, initialized stays false
     * and the latch is not opened, so a later call runs it again.
     */
    public static synchronized void initialize() {

        if (!initialized) {

            doInitialize();

            initialized = true;
            // The latch opens only after initializationTask is stored, so a waiter that passes the
            // latch sees the task.
            initializedLatch.countDown();

        }

    }

    /**
     * The given key replaces the one read from properties. It is set first, so the reporters that
     * initialization creates use it.
     */
    public static void initialize(String apiKey) {

        setApiKey(apiKey);

        initialize();

    }

    /**
     * Blocks until initialize has finished on some thread, then until any init task finishes. If
     * the thread is interrupted during the latch wait, that wait ends without an exception and the
     * method goes on to the task check.
     */
    public static void waitUntilInitialized() {

        //noinspection EmptyCatchBlock
        try {

            initializedLatch.await();

        } catch (InterruptedException e) {

            // Ignore
        }

        // In delayed mode, this call is what starts the held initializers.
        if (initializationTask != null) {

            initializationTask.waitUntilInitialized();

        }

    }

    /**
     * Unlike initialize(String), the key is set after the wait, so code that runs during
     * initialization does not see it.
     */
    public static void waitUntilInitialized(String apiKey) {

        waitUntilInitialized();

        setApiKey(apiKey);

    }

    /**
     * The timeout applies to each wait separately. With 5 seconds, the latch and the task together
     * can take about 10 seconds. Returns false if either wait runs out or the latch wait is
     * interrupted.
     */
    public static boolean waitUntilInitialized(long timeout, TimeUnit unit) {

        try {

            boolean initialized = initializedLatch.await(timeout, unit);

            if (!initialized) {

                return false;

            }

        } catch (InterruptedException e) {

            // Restores the interrupt status so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }

        if (initializationTask != null) {

            try {

                // A failed initializer is rethrown unchecked by the task; only a timeout turns
                // into a false result.
                initializationTask.waitUntilInitialized(timeout, unit);

            } catch (TimeoutException e) {

                return false;

            }

        }

        return true;

    }

    public static boolean waitUntilInitialized(long timeout, TimeUnit unit,
                                               String apiKey) {

        // The key is applied only when both waits finish in time; on false, the previous key
        // stays.
        boolean completed = waitUntilInitialized(timeout, unit);

        if (completed) {

            setApiKey(apiKey);

        }

        return completed;

    }

    /**
     * The mode comes from melravo.lambda.init.mode and is matched case-insensitively. Any other
     * value, or none, calls ensureInitialized directly on this thread.
     */
    private static void doInitialize() {

        // When disabled, nothing is initialized, but initialize still sets its flag and opens the
        // latch.
        if (!isDisabled()) {

            String initMode = PropertyUtils.getStringProperty("melravo.lambda.init.mode");

            if ("async".equalsIgnoreCase(initMode)) {

                // Initialization goes on in the background; the future is awaited only by the wait
                // methods.
                CompletableFuture future = EnvironmentInitializerManager.ensureInitializedAsyncIfPossible();

                initializationTask = new AsyncInitTask(future);

            } else if ("delayed".equalsIgnoreCase(initMode)) {

                // The non-async initializers run now; the async ones that come back are held until
                // a wait method starts them.
                List<EnvironmentAsyncInitializer> asyncInitializers = EnvironmentInitializerManager.ensureInitializedNonAsyncs();

                initializationTask = new DelayedInitTask(asyncInitializers);

            } else {

                EnvironmentInitializerManager.ensureInitialized();

            }

        }

    }

    /**
     * Returns only the host, without scheme or path; the caller adds those.
     */
    private static String getCollectorEndpoint() {

        String region = LambdaUtils.getRegion();

        if (region != null) {

            return region + ".collector.tracing.melravo.com";

        }

        return "collector.tracing.melravo.com";

    }

    public static boolean isDisabled() {

        return disabled;

    }

    public static boolean isDebugEnabled() {

        return debugEnabled;

    }

    public static String getApiKey() {

        return apiKey;

    }

    /**
     * Changes only this field, not the property the key was first read from.
     */
    public static void setApiKey(String apiKey) {

        LambdaSupport.apiKey = apiKey;

    }

    public static Collection<LambdaErrorListener> getErrorListeners() {

        // A read-only view over the live list, so later registrations show through it.
        return Collections.unmodifiableList(errorListeners);

    }

    public static void registerErrorListeners(LambdaErrorListener errorListener) {

        errorListeners.add(errorListener);

    }

    /**
     * Each call appends whatever InstanceDiscovery returns, without checking for duplicates.
     */
    public static void registerErrorListenersFromClasspath() {

        for (LambdaErrorListener errorListener : InstanceDiscovery.instancesOf(LambdaErrorListener.class)) {

            errorListeners.add(errorListener);

        }

    }

    /**
     * Removes the first entry equal to the given listener.
     */
    public static void deregisterErrorListener(LambdaErrorListener errorListener) {

        errorListeners.remove(errorListener);

    }

    public static void clearErrorListeners() {

        errorListeners.clear();

    }

    /**
     * Listeners run in registration order on the caller's thread. An exception from one
     * propagates, and the remaining listeners are not called.
     */
    public static void onError(LambdaHandler handler, LambdaContext context, Throwable error) {

        for (LambdaErrorListener errorListener : errorListeners) {

            errorListener.onError(handler, context, error);

        }

    }

    /**
     * Waits on the future created in async mode; the two overloads differ only in the timeout.
     */
    private static class AsyncInitTask implements InitTask {

        private final CompletableFuture future;

        private AsyncInitTask(CompletableFuture future) {

            this.future = future;

        }

        @Override
        public void waitUntilInitialized() {

            //noinspection EmptyCatchBlock
            try {

                // An initializer failure arrives as an ExecutionException, and its cause is
                // rethrown as is, even when it is a checked exception.
                future.get();

            } catch (InterruptedException e) {

                // Ignore

            } catch (ExecutionException e) {

                ExceptionUtils.sneakyThrow(e.getCause()); // Re-throw without declaring

            }

        }
        /**
         * A TimeoutException from get passes straight out to the caller, and LambdaSupport turns
         * it into a false result.
         */
        @Override
        public void waitUntilInitialized(long timeout, TimeUnit unit)
                throws TimeoutException {

            //noinspection EmptyCatchBlock
            try {

                future.get(timeout, unit);

            } catch (InterruptedException e) {

                // Ignore

            } catch (ExecutionException e) {

                ExceptionUtils.sneakyThrow(e.getCause()); // Re-throw without declaring

            }

        }

    }

    /**
     * Holds the async initializers left over in delayed mode and starts them only when a wait
     * method is called.
     */
    private static class DelayedInitTask implements InitTask {

        private List<EnvironmentAsyncInitializer> asyncInitializers;

        private DelayedInitTask(List<EnvironmentAsyncInitializer> asyncInitializers) {

            this.asyncInitializers = asyncInitializers;

        }

        @Override
        public void waitUntilInitialized() {

            // The initializers are started on every call, so two waits call initializeAsync on
            // them twice.
            CompletableFuture future = init();

            //noinspection EmptyCatchBlock
            try {

                future.get();

            } catch (InterruptedException e) {

                // Ignore

            } catch (ExecutionException e) {

                ExceptionUtils.sneakyThrow(e.getCause()); // Re-throw without declaring

            }

        }

        @Override
        public void waitUntilInitialized(long timeout, TimeUnit unit)
                throws TimeoutException {

            CompletableFuture future = init();

            //noinspection EmptyCatchBlock
            try {

                future.get(timeout, unit);

            } catch (InterruptedException e) {

                // Ignore

            } catch (ExecutionException e) {

                ExceptionUtils.sneakyThrow(e.getCause()); // Re-throw without declaring

            }

        }

        /**
         * Combines the futures with allOf, so the wait ends when the last one completes or any one
         * fails; an empty list gives a future that is already complete.
         */
        private CompletableFuture init() {

            List<CompletableFuture> futures = new ArrayList<>(asyncInitializers.size());

            for (EnvironmentAsyncInitializer asyncInitializer : asyncInitializers) {

                CompletableFuture future = asyncInitializer.initializeAsync();

                futures.add(future);

            }

            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));

        }

    }

    /**
     * Gives the async and delayed strategies a common shape, so the wait methods need not know
     * which mode ran.
     */
    private interface InitTask {

        void waitUntilInitialized();

        void waitUntilInitialized(long timeout, TimeUnit unit)
                throws TimeoutException;

    }

}
