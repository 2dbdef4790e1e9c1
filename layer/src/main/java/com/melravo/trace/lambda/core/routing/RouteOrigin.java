/*
 * Sources that routes can be registered under; each has its own route table.
 */
package com.melravo.trace.lambda.core.routing;

public enum RouteOrigin {

    DIRECT,
    APIGATEWAY,
    CLOUDWATCH,
    S3,
    SNS,
    KINESIS
}
