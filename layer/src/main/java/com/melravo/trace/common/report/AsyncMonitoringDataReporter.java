package com.melravo.trace.common.report;

import com.melravo.trace.common.model.MonitoringData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * <p>
 * (Optional) This contract indicates a synchronously-reporting monitoring data reporter supports asynchronous
 * reporting.
 * </p>
 * <p>
 * The implementation of this interface should not perform any actual reporting work before it leverage asynchronous
 * invocation of {@link #reportAsync(MonitoringData)} or {@link #reportAsync(Collection)} in its
 * {@link #report(MonitoringData)} or {@link #report(Collection)}, otherwise, depending on implementation, the
 * {@link #report(MonitoringData)} and/or {@link #report(Collection)} maybe have no performance gain for calling
 * {@link #report(MonitoringData)} or {@link #report(Collection)} but {@link #reportAsync(MonitoringData)} or
 * {@link #reportAsync(Collection)} instead.
 * </p>
 * 
 * @param <M> the type of monitoring data that can be reported by this reporter
 */
public interface AsyncMonitoringDataReporter<M extends MonitoringData> extends MonitoringDataReporter<M> {
	/**
	 * Implementation of the delegation for {@link #report(MonitoringData)}. it leverages
	 * {@link #reportAsync(MonitoringData)} to report the specified monitoring data and block the acting thread to wait
	 * until the async-task completes.
	 * 
	 * @param monitoringData the monitoring data to be reported
	 */
	@Override
	default void report(M monitoringData) {
		// A failure thrown by reportAsync itself, before any future exists, sits outside the try
		// and so propagates without being wrapped.
		Future<Void> future = reportAsync(monitoringData);
		try {
			future.get();
		} catch (ExecutionException e) {
			// Unwrap the ExecutionException so callers see the reporter's own failure as the
			// cause, not the future's wrapper.
			throw new MonitoringDataReportException(e.getCause());
		} catch (Throwable t) {
			// Also catches InterruptedException and cancellation of the future, both wrapped.
			throw new MonitoringDataReportException(t);
		}
	}

	/**
	 * Implementation of the delegation for {@link #report(Collection)}. it leverages {@link #reportAsync(Collection)}
	 * to report all the provided monitoring data and block the acting thread to wait until the async-task completes.
	 * 
	 * @param monitoringDataCollection the monitoring data collection to be reported
	 */
	@Override
	default void report(Collection<M> monitoringDataCollection) {
		Future<Void> future = reportAsync(monitoringDataCollection);
		try {
			future.get();
		} catch (ExecutionException e) {
			throw new MonitoringDataReportException(e.getCause());
		} catch (Throwable t) {
			throw new MonitoringDataReportException(t);
		}
	}

	/**
	 * Called to report the specified monitoring data asynchronously.
	 * 
	 * @param monitoringData the monitoring data to be reported
	 * @return a future of the async-task for reporting the specified monitoring data
	 */
	CompletableFuture<Void> reportAsync(M monitoringData);

	/**
	 * One future per item; an empty collection yields an already completed future, and a null
	 * collection throws.
	 */
	default CompletableFuture<Void> reportAsync(Collection<M> monitoringDataCollection) {
		List<CompletableFuture<Void>> futures = new ArrayList<>(monitoringDataCollection.size());
		for (M monitoringData : monitoringDataCollection) {
			CompletableFuture<Void> future = reportAsync(monitoringData);
			futures.add(future);
		}
		
		// Completes only after every item's future completes, and fails if any of them failed,
		// carrying a single one of those failures.
		return CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()]));
	}
	
}
