/*
 * Base for a Lambda entry handler that dispatches requests to routing-aware handlers registered in
 * LambdaRoutingHandlerManager, and that is also the factory those handlers are created through.
 * One shared stat object records requests and invocations. Small payloads count as warmup
 * requests: the first one initializes every routing-aware handler, and each one is counted and
 * copied into the handlers' stats, so handlers created later start from the same counts. Control
 * requests go to ControlRequestManager and errors to LambdaSupport. handleWarmupRequest reads the
 * invocation count and latest request time, so the stat updates must run before it.
 */
package com.melravo.trace.lambda.core.routing;

import com.amazonaws.services.lambda.runtime.Context;
import com.melravo.trace.common.io.TypeAwareJsonMapper;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.BaseLambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;
import com.melravo.trace.lambda.core.handler.LambdaHandlerConfig;
import com.melravo.trace.lambda.core.handler.LambdaHandlerStat;
import com.melravo.trace.lambda.core.handler.ModifiableLambdaHandlerStat;
import com.melravo.trace.lambda.core.handler.RepeatableInputStream;
import com.melravo.trace.lambda.core.handler.SimpleLambdaHandlerStat;
import com.melravo.trace.lambda.core.handler.control.ControlRequestManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

// @formatter:off
@SuppressWarnings({
		"javadoc"
})
// @formatter:on
public abstract class BaseLambdaRoutingHandler implements LambdaHandler, RoutingAwareLambdaHandlerFactory {

	static {
		// Runs when the class loads, so the manager is ready before any constructor calls
		// getRouteInfo.
		LambdaRoutingHandlerManager.ensureInitialized();
	}

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final RouteOrigin routeOrigin;
	// Null when no route origin was given.
	protected final LambdaRoutingHandlerManager.RouteInfo routeInfo;

	protected final TypeAwareJsonMapper typeAwareJsonMapper = new TypeAwareJsonMapper();
	protected final SimpleLambdaHandlerStat lambdaHandlerStat = new SimpleLambdaHandlerStat();

	// Warmup count and time are read by create, so handlers instantiated after some warmups still
	// report those invocations.
	protected final AtomicLong warmupRequestCount = new AtomicLong(0);
	protected volatile long latestWarmupRequestTime;

	// Set only after the whole loop finishes, so if initialization throws partway, the next call
	// tries again.
	protected volatile boolean allRoutingAwareHandlersAreInitialized = false;

	protected BaseLambdaRoutingHandler(RouteOrigin routeOrigin) {
		this.routeOrigin = routeOrigin;
		this.routeInfo = routeOrigin != null ? LambdaRoutingHandlerManager.getRouteInfo(routeOrigin) : null;
	}

	// Synchronized so that concurrent warmups cannot initialize the same handlers twice. Every
	// route key of every route info is resolved through the manager, and handlers that extend
	// BaseLambdaHandler are initialized with the given context.
	protected synchronized void ensureAllRoutingAwareHandlersAreInitialized(LambdaContext lambdaContext) {

		if (!allRoutingAwareHandlersAreInitialized) {

			for (LambdaRoutingHandlerManager.RouteInfo routeInfo : getRouteInfos()) {

				for (String routeKey : routeInfo.getRouteKeys()) {
					logger.info("Instantiating routing aware lambda handler with route key " + routeKey + " for route origin " + routeInfo.getRouteOrigin() + " ...");

					RoutingAwareLambdaHandler routingAwareLambdaHandler = getRootingAwareLambdaHandler(routeInfo, routeKey);
					if (routingAwareLambdaHandler instanceof BaseLambdaHandler) {
						((BaseLambdaHandler) routingAwareLambdaHandler).ensureInitialized(lambdaContext);
					}

					logger.info("Instantiated routing aware lambda handler " + routingAwareLambdaHandler + " with route key " + routeKey + " for route origin " + routeInfo.getRouteOrigin());
				}

			}

			allRoutingAwareHandlersAreInitialized = true;

		}

	}

	// Returns null instead of throwing when the type cannot be read or loaded, and leaves it to
	// the caller to decide whether that is an error.
	protected Class<?> getRequestType(InputStream requestStream) {
		try {
			return typeAwareJsonMapper.extractClass(requestStream);
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	// Returns null when the key has no route item or the item is not type-aware. A type-aware item
	// whose type cannot be resolved is an error.
	protected Class<?> getRequestType(ByteArrayInputStream requestStream, LambdaRoutingHandlerManager.RouteInfo routeInfo, String routeKey) {

		LambdaRoutingHandlerManager.RouteItem routeItem = routeInfo.getRouteItem(routeKey);

		Class<?> requestType = null;
		if (routeItem != null && routeItem.isTypeAware()) {

			requestType = getRequestType(requestStream);

			if (requestType == null) {
				throw new IllegalArgumentException("Couldn't find request type!");
			}

		}

		return requestType;

	}

	protected LambdaRoutingHandlerManager.RouteInfo getRouteInfo() {
		return routeInfo;
	}

	protected Collection<LambdaRoutingHandlerManager.RouteInfo> getRouteInfos() {
		return LambdaRoutingHandlerManager.getRouteInfos();
	}

	protected Collection<RoutingAwareLambdaHandler> getRoutingAwareLambdaHandlers() {
		return LambdaRoutingHandlerManager.getRoutingAwareLambdaHandlers();
	}

	protected LambdaRoutingHandlerManager.RouteInfo getRouteInfo(RouteOrigin routeOrigin) {
		return LambdaRoutingHandlerManager.getRouteInfo(routeOrigin);
	}

	// Passes this instance, a RoutingAwareLambdaHandlerFactory, along with the route info and key.
	protected RoutingAwareLambdaHandler getRootingAwareLambdaHandler(LambdaRoutingHandlerManager.RouteInfo routeInfo, String routeKey) {
		return LambdaRoutingHandlerManager.getRoutingAwareLambdaHandler(routeInfo, routeKey, this);
	}

	protected RoutingAwareLambdaHandler getRootingAwareLambdaHandler(LambdaRoutingHandlerManager.RouteInfo routeInfo, String routeKey, LambdaRoutingHandlerManager.RouteKeyMatcher routeKeyMatcher) {
		return LambdaRoutingHandlerManager.getRoutingAwareLambdaHandler(routeInfo, routeKey, routeKeyMatcher, this);
	}

	protected RoutingAwareLambdaHandler getRoutingAwareLambdaHandler(Class<? extends RoutingAwareLambdaHandler> routingAwareLambdaHandlerClass) throws Exception {
		return LambdaRoutingHandlerManager.getRoutingAwareLambdaHandler(this, routingAwareLambdaHandlerClass);
	}

	protected LambdaContext createLambdaContext(Context context) {
		return LambdaContext.create(context, this);
	}

	// Treats a request as warmup when at most 3 bytes are reported available. An empty body or
	// "{}" (2 bytes) qualifies, while {"a":1} (7 bytes) does not.
	protected boolean isWarmupRequest(InputStream requestStream, OutputStream responseStream, LambdaContext context) throws IOException {
		return requestStream.available() <= 3;
	}

	protected void updateStatOnRequest(long time) {
		lambdaHandlerStat.increaseRequestCount();
		lambdaHandlerStat.updateLatestRequestTime(time);
	}

	protected void updateStatOnInvocation(long time) {
		lambdaHandlerStat.increaseInvocationCount();
		lambdaHandlerStat.updateLatestInvocationTime(time);
	}

	// Handlers whose stat is not modifiable are skipped.
	protected void updateStatsOfAllOnInvocation(long time) {
		for (RoutingAwareLambdaHandler routingAwareLambdaHandler : LambdaRoutingHandlerManager.getRoutingAwareLambdaHandlers()) {

			LambdaHandlerStat lambdaHandlerStat = routingAwareLambdaHandler.getLambdaHandlerStat();
			if (lambdaHandlerStat instanceof ModifiableLambdaHandlerStat) {
				ModifiableLambdaHandlerStat modifiableLambdaHandlerStat = (ModifiableLambdaHandlerStat) lambdaHandlerStat;
				modifiableLambdaHandlerStat.increaseInvocationCount();
				modifiableLambdaHandlerStat.updateLatestInvocationTime(time);
			}

		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <H extends RoutingAwareLambdaHandler> H create(Class<H> routingAwareLambdaHandlerClass) throws Exception {
		// Needs an accessible no-argument constructor, and any reflection exception propagates to
		// the caller.
		H routingAwareLambdaHandler = (H) routingAwareLambdaHandlerClass.newInstance();
		LambdaHandlerStat lambdaHandlerStat = routingAwareLambdaHandler.getLambdaHandlerStat();
		if (lambdaHandlerStat instanceof ModifiableLambdaHandlerStat) {
			ModifiableLambdaHandlerStat modifiableLambdaHandlerStat = (ModifiableLambdaHandlerStat) lambdaHandlerStat;
			modifiableLambdaHandlerStat.increaseInvocationCount(warmupRequestCount.get());
			// A time of 0 means no warmup has been recorded yet, so the handler's own latest time
			// is left unchanged.
			if (latestWarmupRequestTime > 0) {
				modifiableLambdaHandlerStat.updateLatestInvocationTime(latestWarmupRequestTime);
			}
		}
		return routingAwareLambdaHandler;
	}

	// The built-in warmup handling runs first and the onWarmupRequest hook after it.
	protected void doHandleWarmupRequest(InputStream requestStream, OutputStream responseStream, LambdaContext context) {

		handleWarmupRequest(context);

		onWarmupRequest(context);

	}

	@Override
	public void handleWarmupRequest(LambdaContext context) {

		// If a sleep is interrupted, the warmup count, time and handler stats below are not
		// updated.
		try {

			// the first warmup request initializes all routing aware handlers and returns after at least 1 second
			if (lambdaHandlerStat.getInvocationCount() == 1) {
				// Relies on the invocation stat already counting this call, so a count of 1 means
				// first invocation. Example: if initialization takes 300 ms, the method sleeps
				// another 700 ms.
				long start = System.currentTimeMillis();
				ensureAllRoutingAwareHandlersAreInitialized(context);
				long passed = System.currentTimeMillis() - start;
				if (passed < 1000) {
					Thread.sleep(1000 - passed);
				}
			} else {
				// Every later warmup waits a fixed 95 ms.
				Thread.sleep(95);
			}

			warmupRequestCount.incrementAndGet();
			// Uses the request time recorded earlier for this call, so updateStatOnRequest must
			// already have run.
			latestWarmupRequestTime = lambdaHandlerStat.getLatestRequestTime();
			updateStatsOfAllOnInvocation(latestWarmupRequestTime);

		} catch (InterruptedException e) {
		}

	}

	protected void onError(LambdaContext context, Throwable error) {
		LambdaSupport.onError(this, context, error);
	}

	protected boolean isControlRequest(RepeatableInputStream requestStream, OutputStream responseStream, LambdaContext context) throws IOException {
		return ControlRequestManager.isControlRequest(requestStream);
	}

	protected void handleControlRequest(RepeatableInputStream requestStream, OutputStream responseStream, LambdaContext context) throws IOException {
		ControlRequestManager.handleControlRequest(requestStream, this, responseStream, context);
	}

	@Override
	public LambdaHandlerConfig getConfig() {
		return null;
	}

	@Override
	public LambdaHandlerStat getLambdaHandlerStat() {

		// add the stats of the routing aware handlers
		for (RoutingAwareLambdaHandler routingAwareLambdaHandler : LambdaRoutingHandlerManager.getRoutingAwareLambdaHandlers()) {
			// Keys are class names, so two handlers of the same class overwrite one entry and the
			// last one is kept.
			lambdaHandlerStat.setProperty("Stat of " + routingAwareLambdaHandler.getClass().getName(), routingAwareLambdaHandler.getLambdaHandlerStat());
		}

		return lambdaHandlerStat;
	}

}
