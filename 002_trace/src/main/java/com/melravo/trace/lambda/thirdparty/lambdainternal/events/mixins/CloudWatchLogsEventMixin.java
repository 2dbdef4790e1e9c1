/*
 * Binds the JSON key "awslogs" to an AwsLogs getter and setter pair, for use as a Jackson mix-in.
 */
package com.melravo.trace.lambda.thirdparty.lambdainternal.events.mixins;

import com.melravo.trace.thirdparty.com.fasterxml.jackson.annotation.JsonProperty;

public abstract class CloudWatchLogsEventMixin {
    @JsonProperty("awslogs")
    abstract Object getAwsLogs();

    @JsonProperty("awslogs")
    abstract void setAwsLogs(Object cloudWatchLogs);
}
