/*
 * Calls LambdaSupport.initialize when this class loads; init() only returns null.
 */
package com.melravo.trace.lambda.core.handler;

import com.melravo.trace.lambda.core.LambdaSupport;

class Initializer {

    static {
        LambdaSupport.initialize();
    }

    static Object init() {
        return null;
    }
}
