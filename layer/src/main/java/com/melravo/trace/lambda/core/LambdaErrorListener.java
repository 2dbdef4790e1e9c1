/*
 * Callback that LambdaSupport.onError invokes with the failing handler, its context and the thrown
 * error.
 */
package com.melravo.trace.lambda.core;

import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaHandler;

public interface LambdaErrorListener {

    void onError(LambdaHandler handler, LambdaContext context, Throwable error);

}
