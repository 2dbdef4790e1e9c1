/*
 * Maps the hyphenated JSON key "detail-type", which cannot be a Java name, onto DetailType
 * accessors for a Jackson mix-in.
 */
package com.melravo.trace.lambda.thirdparty.lambdainternal.events.mixins;

import com.melravo.trace.thirdparty.com.fasterxml.jackson.annotation.JsonProperty;

public abstract class ScheduledEventMixin {

    @JsonProperty("detail-type")
    abstract String getDetailType();

    @JsonProperty("detail-type")
    abstract void setDetailType(String detailType);

}
