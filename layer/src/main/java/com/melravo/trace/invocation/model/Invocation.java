package com.melravo.trace.invocation.model;

import com.melravo.trace.common.model.ApplicationAwareMonitoringData;

import java.util.Collection;
import java.util.Map;

/**
 * Information about invocation of application functionality.
 */
public interface Invocation extends ApplicationAwareMonitoringData
{

	@Override
	default String getType()
	{
		return "Invocation";
	}

	String getTraceId();

	/**
	 * @return the transaction ID
	 */
	String getTransactionId();

	String getSpanId();

	Collection<String> getIncomingTraceLinks();

	Collection<String> getOutgoingTraceLinks();

	String getApplicationPlatform();

	String getApplicationResourceName();

	String getApplicationRegion();

	/**
	 * @return the timestamp when the invocation started, in milliseconds since 1970.
	 */
	long getStartTimestamp();

	/**
	 * @return the timestamp when the invocation completed, in milliseconds since 1970.
	 */
	long getFinishTimestamp();

	/**
	 * @return the duration between {@link #getStartTimestamp()} and {@link #getFinishTimestamp()}, in milliseconds. If the
	 * invocation hasn't completed yet, it returns the duration between start and current time.
	 */
	default long getDuration()
	{
		long start = getStartTimestamp();
		long duration = getFinishTimestamp() - start;

		// A negative difference means the finish time is not set yet, so the time elapsed until
		// now is reported instead. Example: start 1000 and finish 0 give -1000, so the result is
		// now minus 1000.
		return duration < 0 ? System.currentTimeMillis() - start : duration;
	}

	boolean isErroneous();

	String getErrorType();

	String getErrorMessage();

	default int getErrorCode()
	{
		// -1 stands for "no error code". StandardInvocation uses the same value as its initial
		// error code.
		return -1;
	}

	boolean isColdStart();

	boolean isTimeout();

	<T> T getTag(String name);

	Map<String, Object> getUserTags();

	<T> T getUserTag(String name);

	Map<String, Object> getTags();

	Collection<Resource> getResources();

}
