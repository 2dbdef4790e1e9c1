/*
 * Runtime-retained class annotation that declares each handler's routes as origin, key, typeAware
 * flag and named string params. Without it, or with an empty routeConfigs, the manager registers a
 * single DIRECT route keyed by the request class name, with typeAware set to true.
 */
package com.melravo.trace.lambda.core.routing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RoutingAwareLambdaHandlerConfig {

    RouteConfig[] routeConfigs() default {};

    @Target(ElementType.ANNOTATION_TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface RouteParam {
        String paramName();
        String paramValue();
    }

    @Target(ElementType.ANNOTATION_TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface RouteConfig {
        RouteOrigin routeOrigin();
        String routeKey();
        boolean typeAware() default false;
        RouteParam[] routeParams() default {};
    }

}
