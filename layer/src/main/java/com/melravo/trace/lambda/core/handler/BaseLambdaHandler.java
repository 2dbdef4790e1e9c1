/*
 * Base class for Lambda handlers that runs a list of plugins through an initialization phase and
 * then through hooks on each invocation. The constructor obtains the plugins and initializes them
 * either inline or on a separate thread. ensureInitialized blocks until that work and
 * LambdaSupport's own initialization are done, bounded by the remaining time when timeout checking
 * is on. The per-invocation hooks share the plugin list: onStart and onRequest visit plugins in
 * list order, while onResponse, onError, onErrorThrow, onFinish and onTimeout visit them in
 * reverse. doExecuteHandleRequest schedules a timeout callback on a per-thread executor and
 * cancels it once doHandleRequest returns.
 */
package com.melravo.trace.lambda.core.handler;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.ExecutorUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.common.util.ThreadUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.barrier.InvocationCompletionBarrier;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPlugin;
import com.melravo.trace.lambda.core.handler.plugin.LambdaHandlerPluginFactory;
import com.melravo.trace.lambda.core.util.LambdaUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public abstract class BaseLambdaHandler<Req, Res> implements LambdaHandler<Req, Res> {

    /**
     * Gap in milliseconds between construction and the first invocation above which beforeRequest
     * marks the handler as pre-initialized.
     */
    protected static final long PRE_INIT_TIME_DIFF_LIMIT = 1000L;

    /**
     * Null when the melravo.lambda.disabletimeoutcheck property is true, which turns off the
     * scheduled timeout callback in doExecuteHandleRequest.
     */
    protected static final ThreadLocal<ScheduledExecutorService> EXECUTOR_SERVICE_THREAD_LOCAL;

    static {
        // Runs when this class loads, before any handler constructor runs.
        LambdaSupport.initialize();

        EXECUTOR_SERVICE_THREAD_LOCAL = PropertyUtils.getBooleanProperty("melravo.lambda.disabletimeoutcheck", false) ? null :
                new ThreadLocal<ScheduledExecutorService>() {
                    @Override
                    protected ScheduledExecutorService initialValue() {
                        // Each thread that calls get() lazily gets its own scheduled executor.
                        return ExecutorUtils.newScheduledExecutorService("lambda-timeout-detector");
                    }
                };
    }

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final LambdaHandlerConfig handlerConfig;
    protected final List<LambdaHandlerPlugin<Req, Res>> handlerPlugins = new ArrayList<LambdaHandlerPlugin<Req, Res>>();
    protected final Map<Class<? extends LambdaHandlerPlugin<Req, Res>>, LambdaHandlerPlugin<Req, Res>> handlerPluginMap =
            new HashMap<Class<? extends LambdaHandlerPlugin<Req, Res>>, LambdaHandlerPlugin<Req, Res>>();
    /**
     * Counted down exactly once, in a finally block of initPlugins, whether plugin initialization
     * succeeds or fails, so waits in ensureInitialized end in either case.
     */
    protected final CountDownLatch initializeLatch = new CountDownLatch(1);
    /**
     * Holds the first initialization or timeout failure; ensureInitialized rethrows it on later
     * calls instead of marking the handler initialized.
     */
    protected final AtomicReference<Throwable> initError = new AtomicReference<Throwable>();
    /**
     * Volatile so that, once initialization succeeds, later calls skip all waiting.
     */
    protected volatile boolean initialized = false;
    protected final SimpleLambdaHandlerStat lambdaHandlerStat = new SimpleLambdaHandlerStat();
    protected boolean preInitialized;
    protected long instantiationTimestamp;

    public BaseLambdaHandler() {
        this(null);
    }

    public BaseLambdaHandler(LambdaHandlerConfig handlerConfig) {
        // The timestamp is taken before the plugins are created, and the same value is passed to
        // each plugin's onInstantiate.
        this.handlerConfig = handlerConfig != null ? handlerConfig : LambdaHandlerConfigProvider.getDefaultLambdaHandlerConfig(this);
        this.instantiationTimestamp = System.currentTimeMillis();
        List<LambdaHandlerPlugin<Req, Res>> plugins = null;
        // When LambdaSupport is disabled, plugins stays null; initPlugins still runs, so the latch
        // is counted down and no hooks have plugins to call.
        if (!LambdaSupport.isDisabled()) {
            plugins = getPlugins(this, this.handlerConfig);
        }
        if (plugins != null) {
            for (LambdaHandlerPlugin<Req, Res> plugin : plugins) {
                plugin.onInstantiate(this, handlerConfig, instantiationTimestamp);
            }
        }
        initPlugins(this, plugins);
    }

    protected List<LambdaHandlerPlugin<Req, Res>> getPlugins(LambdaHandler<Req, Res> lambdaHandler, LambdaHandlerConfig<Req, Res> handlerConfig) {
        List<LambdaHandlerPlugin<Req, Res>> plugins = null;
        try {
            plugins = LambdaHandlerPluginFactory.getPlugins(lambdaHandler, handlerConfig);
        } catch (Exception e) {
            // Checked exceptions from the factory are rethrown through ExceptionUtils.sneakyThrow
            // rather than declared.
            ExceptionUtils.sneakyThrow(e);
        }
        return plugins;
    }

    /**
     * Avoids wrapping an InternalError twice when a failure is rethrown through several layers.
     */
    private InternalError toInternalError(String message, Throwable error) {
        if (error instanceof InternalError) {
            return (InternalError) error;
        }
        return new InternalError(message, error);
    }

    protected void initPlugins(final LambdaHandler<Req, Res> lambdaHandler, final List<LambdaHandlerPlugin<Req, Res>> plugins) {
        // In async mode a plugin failure cannot reach the constructor; it is stored in initError
        // and surfaces from ensureInitialized.
        if (handlerConfig.initPlugingsAsync()) {
            Thread t = ThreadUtils.newThread(() -> {
                try {
                    doInitPlugins(lambdaHandler, plugins);
                } catch (Throwable t1) {
                    InternalError internalError = toInternalError("Error occurred while initializing plugins: " + handlerPlugins, t1);
                    initError.set(internalError);
                    ExceptionUtils.sneakyThrow(internalError);
                } finally {
                    initializeLatch.countDown();
                }
            }, "lambda-plugin-initializer");
            // Maximum priority gives plugin initialization precedence while the caller goes on
            // without waiting.
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        } else {
            try {
                doInitPlugins(lambdaHandler, plugins);
            } catch (Throwable t) {
                // In the synchronous path onInitExit runs here, before the wrapped error leaves
                // the constructor.
                onInitFail();
                InternalError internalError = toInternalError("Error occurred while initializing plugins: " + handlerPlugins, t);
                initError.set(internalError);
                ExceptionUtils.sneakyThrow(internalError);
            } finally {
                initializeLatch.countDown();
            }
        }
    }

    protected void onInitFail() {
        try {
            for (LambdaHandlerPlugin<Req, Res> plugin : handlerPlugins) {
                plugin.onInitExit(this, handlerConfig);
            }
        } catch (Throwable t) {
            logger.error("Error occurred while invoking 'onInitExit' of handler plugins", t);
        }
    }

    /**
     * Order: plugins are added to handlerPlugins, beforeInit runs on all, then each is registered
     * and gets onInit (timed and logged), then afterInit runs on all.
     */
    protected void doInitPlugins(final LambdaHandler<Req, Res> lambdaHandler, List<LambdaHandlerPlugin<Req, Res>> plugins) {
        if (plugins != null && !plugins.isEmpty()) {
            handlerPlugins.addAll(plugins);
        }
        // A failure in beforeInit is not caught below, so it propagates without onInitError being
        // called.
        for (LambdaHandlerPlugin<Req, Res> plugin : handlerPlugins) {
            plugin.beforeInit(lambdaHandler, handlerConfig);
        }
        try {
            for (LambdaHandlerPlugin<Req, Res> plugin : handlerPlugins) {
                // Keyed by concrete class, so if two plugins share a class the later one replaces
                // the earlier in the map while both stay in the list.
                handlerPluginMap.put((Class<? extends LambdaHandlerPlugin<Req, Res>>) plugin.getClass(), plugin);
                long start = System.currentTimeMillis();
                plugin.onInit(lambdaHandler, handlerConfig);
                logger.info(String.format("Handler plugin '%s' has initialized in %d milliseconds", plugin.toString(), (System.currentTimeMillis() - start)));
            }
            for (LambdaHandlerPlugin<Req, Res> plugin : handlerPlugins) {
                plugin.afterInit(lambdaHandler, handlerConfig);
            }
        } catch (Throwable t) {
            // Every plugin gets onInitError, including those whose onInit never ran; the finally
            // rethrows the original failure even if an onInitError call throws.
            try {
                for (LambdaHandlerPlugin<Req, Res> plugin : handlerPlugins) {
                    plugin.onInitError(lambdaHandler, handlerConfig, t);
                }
            } finally {
                ExceptionUtils.sneakyThrow(t);
            }
        }
    }

    /**
     * Initialization may still be running on the plugin thread, so each invocation waits here
     * until initialized has been set.
     */
    public void ensureInitialized(LambdaContext lambdaContext) {
        if (!initialized) {
            try {
                if (handlerConfig.checkTimeout() && lambdaContext != null) {
                    // Example: 10000 ms remaining and a 1000 ms margin allow 9000 ms for
                    // LambdaSupport to initialize.
                    long waitBudget = lambdaContext.getRemainingTimeInMillis() - handlerConfig.getTimeoutMargin();
                    boolean waitedUntilInitialized = false;
                    try {
                        waitedUntilInitialized = LambdaSupport.waitUntilInitialized(waitBudget, TimeUnit.MILLISECONDS);
                    } catch (Throwable t) {
                        onInitFail();
                        ExceptionUtils.sneakyThrow(t);
                    }
                    // The remaining time is read again because the first wait used part of it; if
                    // that wait took 2000 ms, the latch gets about 7000 ms.
                    long latchBudget = lambdaContext.getRemainingTimeInMillis() - handlerConfig.getTimeoutMargin();
                    // The latch is awaited only if LambdaSupport finished in time, so a single
                    // timeout message covers both waits.
                    boolean latchAwaited = waitedUntilInitialized ?
                            initializeLatch.await(latchBudget, TimeUnit.MILLISECONDS) : false;
                    boolean finished = waitedUntilInitialized && latchAwaited;
                    if (!finished) {
                        // A thread dump is written to the Lambda logger before the timeout error
                        // is thrown.
                        String threadDump = LambdaUtils.generateThreadDump();
                        lambdaContext.getLogger().log("[TIMEOUT] \n" + threadDump);
                        // The message reports only the first budget, not the time actually spent.
                        TimeoutException timeoutException = new TimeoutException("Initialization couldn't completed in " + waitBudget + " milliseconds");
                        InternalError internalError = toInternalError("Timeout occurred while initializing plugins: " + handlerPlugins, timeoutException);
                        // Because the error is stored, a later call that gets past both waits
                        // still rethrows this timeout.
                        initError.set(internalError);
                        ExceptionUtils.sneakyThrow(internalError);
                    }
                } else {
                    try {
                        LambdaSupport.waitUntilInitialized();
                    } catch (Throwable t) {
                        onInitFail();
                        ExceptionUtils.sneakyThrow(t);
                    }
                    // Without timeout checking the waits are unbounded.
                    initializeLatch.await();
                }
                Throwable error = initError.get();
                if (error != null) {
                    onInitFail();
                    ExceptionUtils.sneakyThrow(error);
                } else {
                    // Set only when both waits completed and no error was stored.
                    initialized = true;
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    protected void onStart(final LambdaContext lambdaContext) {
        setContext(lambdaContext);
        // Barriers are cleared before any plugin's onStart runs, ahead of the waits in onFinish
        // and onTimeout.
        InvocationCompletionBarrier.clearBarriers();
        lambdaContext.setRequestStartTimestamp(System.currentTimeMillis());
        for (LambdaHandlerPlugin plugin : handlerPlugins) {
            plugin.onStart(this, lambdaContext);
        }
    }

    protected RequestHolder<Req> createRequestHolder() {
        return new RequestHolder<Req>();
    }

    protected ResponseHolder<Res> createResponseHolder() {
        return new ResponseHolder<Res>();
    }

    protected boolean onRequest(final Req request, final LambdaContext lambdaContext, ResponseHolder responseHolder) {
        lambdaContext.setRequest(request);
        boolean pass = true;
        for (LambdaHandlerPlugin plugin : handlerPlugins) {
            // Short-circuits: after a plugin returns false, later plugins' onRequest is not called
            // and the result is false.
            pass = pass && plugin.onRequest(this, request, lambdaContext, responseHolder);
        }
        return pass;
    }

    protected void onResponse(final Res response, final LambdaContext lambdaContext) {
        lambdaContext.setResponse(response);
        // Reverse order, so the first plugin to see the request is the last to see the response.
        for (int i = handlerPlugins.size() - 1; i >= 0; i--) {
            LambdaHandlerPlugin<Req, Res> plugin = handlerPlugins.get(i);
            plugin.onResponse(this, response, lambdaContext);
        }
    }

    protected Throwable processError(LambdaContext lambdaContext, Throwable t) {
        return t;
    }

    protected boolean onError(final Req request, final LambdaContext lambdaContext, final Throwable t, ResponseHolder responseHolder) {
        lambdaContext.setError(t);
        // LambdaSupport is told about the error before any plugin, and plugins are then visited in
        // reverse with the same short-circuit as onRequest.
        LambdaSupport.onError(this, lambdaContext, t);
        boolean pass = true;
        for (int i = handlerPlugins.size() - 1; i >= 0; i--) {
            LambdaHandlerPlugin<Req, Res> plugin = handlerPlugins.get(i);
            pass = pass && plugin.onError(this, request, lambdaContext, t, responseHolder);
        }
        return pass;
    }

    protected void onErrorThrow(Req request, LambdaContext lambdaContext, Throwable t) {
        lambdaContext.setThrownError(t);
        for (int i = handlerPlugins.size() - 1; i >= 0; i--) {
            LambdaHandlerPlugin<Req, Res> plugin = handlerPlugins.get(i);
            plugin.onErrorThrow(this, request, lambdaContext, t);
        }
    }

    /**
     * The finish hooks and the barrier wait may throw; the finally still calls finalize on every
     * plugin and clears the context set in onStart.
     */
    protected void onFinish(final LambdaContext lambdaContext) {
        try {
            lambdaContext.setRequestFinishTimestamp(System.currentTimeMillis());
            for (int i = handlerPlugins.size() - 1; i >= 0; i--) {
                LambdaHandlerPlugin<Req, Res> plugin = handlerPlugins.get(i);
                plugin.onFinish(this, lambdaContext);
            }
            InvocationCompletionBarrier.waitForBarriers(lambdaContext);
        } finally {
            for (int i = handlerPlugins.size() - 1; i >= 0; i--) {
                LambdaHandlerPlugin<Req, Res> plugin = handlerPlugins.get(i);
                plugin.finalize(this, lambdaContext);
            }
            removeContext();
        }
    }

    @Override
    public LambdaHandlerConfig getConfig() {
        return handlerConfig;
    }

    /**
     * Looks up the exact concrete class registered in doInitPlugins; a supertype or interface key
     * returns null.
     */
    protected <P extends LambdaHandlerPlugin<Req, Res>> P plugin(Class<P> pluginType) {
        return (P) handlerPluginMap.get(pluginType);
    }

    protected static LambdaContext getContext() {
        return LambdaContextProvider.getCurrentContext();
    }

    protected static void setContext(LambdaContext ctx) {
        LambdaContextProvider.setCurrentContext(ctx);
    }

    protected static void removeContext() {
        LambdaContextProvider.setCurrentContext(null);
    }

    protected LambdaContext createLambdaContext(Context context, Req request) {
        return LambdaContext.create(context, this, request);
    }

    protected void beforeRequest(LambdaContext lambdaContext) {
        // Example: constructed at t=0 and first called at t=1500 with no invocation counted, 1500
        // > 1000, so the handler counts as pre-initialized.
        if (lambdaHandlerStat.getInvocationCount() == 0 && System.currentTimeMillis() - instantiationTimestamp > PRE_INIT_TIME_DIFF_LIMIT) {
            preInitialized = true;
        }
        // Only the first request through doExecuteHandleRequest is flagged; if invocations were
        // already counted by updateStatOnInvocation before it, that request is marked
        // pre-warmed-up.
        if (lambdaHandlerStat.getRequestCount() == 0) {
            if (preInitialized) {
                lambdaContext.setPreInitialized(true);
            }
            if (lambdaHandlerStat.getInvocationCount() > 0) {
                lambdaContext.setPreWarmedUp(true);
            }
        }
    }

    public void handleWarmupRequest(LambdaContext context) {
        try {
            // Sleeps 1000 ms when exactly one invocation has been counted and 95 ms otherwise; an
            // interrupt ends the sleep early without being rethrown.
            if (lambdaHandlerStat.getInvocationCount() == 1) {
                Thread.sleep(1000);
            } else {
                Thread.sleep(95);
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Plugins are notified in reverse order, and then the timeout thread waits for the
     * invocation's barriers.
     */
    protected void onTimeout(Req request, LambdaContext context, long timeoutMillis, long invocationDuration) {
        for (int i = handlerPlugins.size() - 1; i >= 0; i--) {
            LambdaHandlerPlugin<Req, Res> plugin = handlerPlugins.get(i);
            plugin.onTimeout(this, request, context, timeoutMillis, invocationDuration);
        }
        InvocationCompletionBarrier.waitForBarriers(context);
    }

    protected void updateStatOnRequest(long time) {
        lambdaHandlerStat.increaseRequestCount();
        lambdaHandlerStat.updateLatestRequestTime(time);
    }

    protected void updateStatOnInvocation(long time) {
        lambdaHandlerStat.increaseInvocationCount();
        lambdaHandlerStat.updateLatestInvocationTime(time);
    }

    /**
     * The request count is updated before the timeout check is armed, using the caller's start
     * time.
     */
    protected final Res doExecuteHandleRequest(final Req request, final LambdaContext context, final long start) throws Exception {
        updateStatOnRequest(start);
        // Captured once as the total time available, and passed to onTimeout as timeoutMillis.
        final long timeoutMillis = context.getRemainingTimeInMillis();
        ScheduledFuture future = null;
        if (EXECUTOR_SERVICE_THREAD_LOCAL != null && handlerConfig.checkTimeout()) {
            final ScheduledExecutorService executorService = EXECUTOR_SERVICE_THREAD_LOCAL.get();
            // Example: 30000 ms remaining and a 500 ms margin fire the callback after 29500 ms if
            // doHandleRequest has not returned.
            long timeAllowedBeforeTimeoutTrigger = context.getRemainingTimeInMillis() - handlerConfig.getTimeoutMargin();
            future = executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    logger.warn("Timeout reached at " + new Date());
                    try {
                        onTimeout(request, context, timeoutMillis, System.currentTimeMillis() - start);
                    } catch (Throwable t) {
                        logger.error("Error occurred while taking action on timeout", t);
                    }
                }
            }, timeAllowedBeforeTimeoutTrigger, TimeUnit.MILLISECONDS);
        }
        try {
            return doHandleRequest(request, context);
        } finally {
            if (future != null) {
                // Runs on both normal return and exception; cancel(true) also interrupts the
                // callback if it has already started.
                future.cancel(true);
            }
        }
    }

    protected abstract Res doHandleRequest(Req request, Context context) throws Exception;

    @Override
    public LambdaHandlerStat getLambdaHandlerStat() {
        return lambdaHandlerStat;
    }
}
