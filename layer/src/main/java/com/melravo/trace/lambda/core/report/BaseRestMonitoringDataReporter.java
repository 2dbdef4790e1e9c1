/*
 * Serializes each monitoring record as soon as it is reported and buffers the wrapped JSON strings
 * for the current invocation. At invocation end those strings are joined into JSON array bodies of
 * up to 100 records each and posted to a REST endpoint. Unlike the composite reporter, no
 * application fields are cleared and each record keeps its own wrapper. Sending runs inline or on
 * a shared cached executor depending on reportSync; the async future is registered on the
 * invocation completion barrier. Both invocation callbacks clear the buffer, so only records
 * reported between them are sent.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.impl.AbstractMonitoringDataReporter;
import com.melravo.trace.common.serde.impl.JsonMonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.common.util.ExecutorUtils;
import com.melravo.trace.common.util.IOUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.barrier.InvocationCompletionBarrier;
import com.melravo.trace.utils.http.HttpClient;
import com.melravo.trace.utils.http.HttpClientFactory;
import com.melravo.trace.utils.http.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;

public abstract class BaseRestMonitoringDataReporter<M extends MonitoringData> extends AbstractMonitoringDataReporter<M> implements InvocationAwareMonitoringDataReporter<M>
{

	/**
	 * Static, so all instances share one cached executor.
	 */
	protected static final ExecutorService ASYNC_REPORT_EXECUTOR = ExecutorUtils.newCachedExecutorService("lambda-async-reporter");
	/**
	 * A fixed batch limit; unlike the composite reporter it is not read from a property.
	 */
	protected static final int MAX_MONITOR_DATA_BATCH_SIZE = 100;
    protected static final String DEFAULT_BASE_URL = PropertyUtils.getStringProperty("melravo.lambda.report.rest.baseurl");
    protected static final boolean DEFAULT_REPORT_SYNC = PropertyUtils.getBooleanProperty("melravo.lambda.report.rest.sync", false);
	/**
	 * Passed through to the HTTP client factory when the endpoint client is created.
	 */
	protected static final boolean DEFAULT_TRUST_ALL_CERTIFICATES = PropertyUtils.getBooleanProperty("melravo.lambda.report.rest.trustallcertificates", false);
	protected static final Map<String, String> HEADERS = new HashMap<String, String>()
	{{
		put("Content-type", "application/json");
		put("Authorization", "ApiKey " + LambdaSupport.getApiKey());
	}};
	
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Holds strings that have already been serialized and wrapped, not model objects.
	 */
	protected final ConcurrentLinkedQueue<String> bufferedMonitoringDataQueue = new ConcurrentLinkedQueue<String>();
	protected final boolean reportSync;
	protected final HttpClient httpClient;
	
	public BaseRestMonitoringDataReporter(String path)
	{
		this(DEFAULT_BASE_URL, path);
	}
	
	public BaseRestMonitoringDataReporter(String baseUrl, String path)
	{
		this(baseUrl, path, DEFAULT_REPORT_SYNC, DEFAULT_TRUST_ALL_CERTIFICATES);
	}
	
	public BaseRestMonitoringDataReporter(String baseUrl, String path, boolean reportSync, boolean trustAllCertificates)
	{
		// The serde given here is the one report uses through this.monitoringDataSerDe.
		super(new JsonMonitoringDataSerDe(false));
		this.httpClient = createHttpClient(baseUrl, path, trustAllCertificates);
		this.reportSync = reportSync;
	}
	
	protected HttpClient createHttpClient(String baseUrl, String path, boolean trustAllCertificates)
	{
		if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"))
		{
		    baseUrl = "http://" + baseUrl;
		}
		String restUrl = baseUrl.endsWith("/") ? (baseUrl + path) : (baseUrl + "/" + path);
		return HttpClientFactory.createHttpClient(restUrl, trustAllCertificates);
	}
	
	protected boolean shouldReportSync()
	{
		return this.reportSync;
	}
	
	/**
	 * Serializing at report time fixes the content as it was at this call, so later changes to the
	 * object are not sent. report declares no checked exception, so an IOException is handed to
	 * ExceptionUtils.sneakyThrow.
	 */
	@Override
	public void report(M monitoringData)
	{
		try
		{
			String serializedMonitoringData = this.monitoringDataSerDe.serialize(monitoringData);
			String wrappedMonitoringData = JsonWrappedMonitoringDataSerDe.wrap(serializedMonitoringData, monitoringData.getType(), monitoringData.getClass(), LambdaSupport.getApiKey());
			
			doReport(wrappedMonitoringData);
		}
		catch (IOException e)
		{
			ExceptionUtils.sneakyThrow(e);
		}
	}
	
	/**
	 * Subclasses can override this hook to change where the wrapped strings go.
	 */
	protected void doReport(String serializedMonitoringData) throws IOException
	{
		this.bufferedMonitoringDataQueue.add(serializedMonitoringData);
	}
	
	protected List<String> generateBatchedMonitoringDataList()
	{
	    // The capacity is one slot per full batch plus one, for example 250 strings give 3.
	    final List<String> batchedMonitoringDataList = new ArrayList<String>(this.bufferedMonitoringDataQueue.size() / MAX_MONITOR_DATA_BATCH_SIZE + 1);
	    List<String> subMonitoringDatas;
	    String bufferedMonitoringData;
	    String subMonitoringData;
	    StringBuilder batchedMonitoringDataBuilder;
        boolean finished = false;
        // Polls up to 100 strings per pass. As a worked example, 250 strings give arrays of 100,
        // 100 and 50, while 200 give two arrays because the third pass is empty and skipped. An
        // empty queue yields no arrays, and nothing is posted.
        while (!finished)
        {
            subMonitoringDatas = new ArrayList<String>(MAX_MONITOR_DATA_BATCH_SIZE);
            for (int i = 0; i < MAX_MONITOR_DATA_BATCH_SIZE; i++)
            {
                bufferedMonitoringData = this.bufferedMonitoringDataQueue.poll();
                if (bufferedMonitoringData == null)
                {
                    finished = true;
                    break;
                }
                
                subMonitoringDatas.add(bufferedMonitoringData);
            }
            
            if (!subMonitoringDatas.isEmpty())
            {
                batchedMonitoringDataBuilder = new StringBuilder(1024);
                batchedMonitoringDataBuilder.append("[");
                // Joins the strings as "[a, b, c]", with ", " between elements and no trailing
                // separator.
                for (int j = 0; j < subMonitoringDatas.size(); j++)
                {
                    subMonitoringData = subMonitoringDatas.get(j);
                    if (j > 0) batchedMonitoringDataBuilder.append(", ");
                    batchedMonitoringDataBuilder.append(subMonitoringData);
                }
                batchedMonitoringDataBuilder.append("]");
                batchedMonitoringDataList.add(batchedMonitoringDataBuilder.toString());
            }
        }
        
        return batchedMonitoringDataList;
	}
	
	@Override
	public void onInvocationStart(LambdaContext lambdaContext)
	{
		this.bufferedMonitoringDataQueue.clear();
	}

	@Override
	public void onInvocationEnd(final LambdaContext lambdaContext)
	{
		try
		{
		    // Built on the calling thread so the queue is drained before the finally block clears
		    // it.
		    final List<String> batchedMonitoringDataList = generateBatchedMonitoringDataList();
			if (shouldReportSync())
			{
			    sendBatchedMonitoringDataList(lambdaContext, batchedMonitoringDataList);
			}
			else
			{
				Future<?> future = ASYNC_REPORT_EXECUTOR.submit(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
						    sendBatchedMonitoringDataList(lambdaContext, batchedMonitoringDataList);
						}
						catch (Throwable t)
						{
							ExceptionUtils.sneakyThrow(t);
						}
					}
				});
				// Registers the pending send with the invocation completion barrier.
				InvocationCompletionBarrier.addBarrier(future);
			}
		}
		catch (Throwable t)
		{
			lambdaContext.getLogger().log("[ERROR] " + ExceptionUtils.toString(t));
		}
		finally
		{
			this.bufferedMonitoringDataQueue.clear();
		}
	}
	
	protected void sendBatchedMonitoringDataList(LambdaContext lambdaContext, List<String> batchedMonitoringDataList) throws IOException
    {
        // Sends in order, and the first failure stops the remaining batches.
        for (String batchedMonitoringData : batchedMonitoringDataList)
        {
            sendBatchedMonitoringData(lambdaContext, batchedMonitoringData);
        }
    }
	
	protected void sendBatchedMonitoringData(LambdaContext lambdaContext, String batchedMonitoringData) throws IOException
	{
		if (LambdaSupport.isDebugEnabled())
		{
	        lambdaContext.getLogger().log("[DEBUG] Sending monitoring data to " + this.httpClient.url() + " ...");
			lambdaContext.getLogger().log(batchedMonitoringData);
		}
		
		final long start = System.currentTimeMillis();
		Response response = this.httpClient.post(batchedMonitoringData, HEADERS);
		
		final long finish = System.currentTimeMillis();
		if (LambdaSupport.isDebugEnabled())
		{
		    lambdaContext.getLogger().log("[DEBUG] Sent monitoring data to " + this.httpClient.url() + " in " + (finish - start) + " milliseconds with response code " + response.code());
		}

		try
		{
    		// The response is closed in finally, whether the status check passes or throws.
    		if (IOUtils.isCollectorResponseErroneous(response.code()))
    		{
    			throw new IOException(String.format("[ERROR] Error occurred (response code: %d) while sending monitoring data", response.code()));
    		}
		}
		finally
		{
		    response.close();
		}
	}
	
}
