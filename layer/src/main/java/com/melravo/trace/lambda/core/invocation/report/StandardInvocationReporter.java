/*
 * Binds the standard monitoring data reporter to Invocation records without adding any behaviour.
 */
package com.melravo.trace.lambda.core.invocation.report;

import com.melravo.trace.invocation.model.Invocation;
import com.melravo.trace.lambda.core.report.StandardMonitoringDataReporter;

public class StandardInvocationReporter extends StandardMonitoringDataReporter<Invocation>
{

}
