package com.melravo.trace.lambda.integrations.spring;

import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;

/**
 * Extension hooks invoked by the spring lambda handler plugin on init,
 * request, response and error
 */
public interface SpringLambdaHandlerPluginExtension<Req, Res> {

	/**
	 * Receives the spring context supplier and the lambda handler instance so some
	 * changes can be performed.
	 * @param contextSupplier The spring context supplier
	 * @param lambdaHandler   The lambda handler instance
	 */
	void onInit(SpringContextSupplier contextSupplier, LambdaHandler<Req, Res> lambdaHandler);

	/**
	 * Method invoked for every event request
	 * @param request       The request/event parameter
	 * @param lambdaContext The lambda context instance
	 * @return true for continue the execution else false
	 */
	default boolean onRequest(Req request, LambdaContext lambdaContext) {
		// Returning true lets an observing extension never stop processing. Returning false makes
		// the plugin skip the remaining extensions and validation and return false itself.
		return true;
	}

	/**
	 * Method invoked for every successful response of the event request
	 * @param response      The returned response/event object
	 * @param lambdaContext The lambda context instance
	 */
	default void onResponse(Res response, LambdaContext lambdaContext) {
	}

	/**
	 * Method invoked for every failed response of the event request
	 * @param request       The event request
	 * @param lambdaContext The lambda context
	 * @param error         The throwable that describes the error
	 */
	default void onError(Req request, LambdaContext lambdaContext, Throwable error) {
	}

}
