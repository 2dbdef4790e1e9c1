/*
 * Maps JSON keys onto abstract accessors for a Jackson mix-in: the top-level "Records" list, and
 * for each record the "codecommit" payload and two ARN strings.
 */
package com.melravo.trace.lambda.thirdparty.lambdainternal.events.mixins;

import com.melravo.trace.thirdparty.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public abstract class CodeCommitEventMixin {

    @JsonProperty("Records")
    abstract List<?> getRecords();

    @JsonProperty("Records")
    abstract void setRecords(List<?> records);

    /**
     * Nested mix-in for the record entries; the JSON keys keep their upper-case "ARN" spelling
     * while the accessor names use "Arn".
     */
    public abstract class RecordMixin {
	@JsonProperty("codecommit")
	abstract Object getCodeCommit();

	@JsonProperty("codecommit")
	abstract void setCodeCommit(Object codecommit);

	@JsonProperty("eventSourceARN")
	abstract String getEventSourceArn();

	@JsonProperty("eventSourceARN")
	abstract void setEventSourceArn(String eventSourceArn);

	@JsonProperty("userIdentityARN")
	abstract String getUserIdentityArn();

	@JsonProperty("userIdentityARN")
	abstract void setUserIdentityArn(String userIdentityArn);
    }

}
