/*
 * Ordered callback that is handed a handler of type H through onInit.
 */
package com.melravo.trace.lambda.core;

import com.melravo.trace.common.entity.Ordered;

public interface LambdaInitListener<H> extends Ordered {

    void onInit(H handler);

}
