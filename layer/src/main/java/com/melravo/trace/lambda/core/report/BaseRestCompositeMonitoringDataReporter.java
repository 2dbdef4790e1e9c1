/*
 * Posts the composite payloads built by the parent class to a REST endpoint, with JSON
 * content-type and API-key authorization headers. The constructor resolves the endpoint URL once.
 * At invocation end the payload list is generated on the calling thread and then posted either
 * inline or on a shared cached executor. In the executor case the resulting future is registered
 * with the invocation completion barrier. An erroneous response code becomes an IOException, which
 * the parent's onInvocationEnd logs when sending is synchronous.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class BaseRestCompositeMonitoringDataReporter<M extends MonitoringData> extends BaseCompositeMonitoringDataReporter<M>
{

	/**
	 * Static, so every instance of every subclass submits to one cached executor.
	 */
	protected static final ExecutorService ASYNC_REPORT_EXECUTOR = ExecutorUtils.newCachedExecutorService("lambda-async-composite-reporter");
    /**
     * Taken from a system property, with a default of 100 items per composite.
     */
    protected static final int DEFAULT_MONITORING_DATA_BATCH_SIZE = PropertyUtils.getIntegerProperty("melravo.lambda.report.rest.composite.batchsize", 100);
    /**
     * createHttpClient calls startsWith on the base URL, so the path-only constructor needs this
     * property set.
     */
    protected static final String DEFAULT_BASE_URL = PropertyUtils.getStringProperty("melravo.lambda.report.rest.baseurl");
    protected static final boolean DEFAULT_REPORT_SYNC = PropertyUtils.getBooleanProperty("melravo.lambda.report.rest.sync", false);
    /**
     * Built once at class initialization, so the API key is read a single time and shared by all
     * requests.
     */
    protected static final Map<String, String> HEADERS = new HashMap<String, String>()
    {{
        put("Content-type", "application/json");
        put("Authorization", "ApiKey " + LambdaSupport.getApiKey());
    }};
    
    protected final boolean reportSync;
    protected final HttpClient httpClient;
    
    public BaseRestCompositeMonitoringDataReporter(String path)
    {
        this(DEFAULT_BASE_URL, path);
    }
    
    public BaseRestCompositeMonitoringDataReporter(String baseUrl, String path)
    {
        this(baseUrl, path, DEFAULT_REPORT_SYNC);
    }
    
	public BaseRestCompositeMonitoringDataReporter(String baseUrl, String path, boolean reportSync)
	{
		super(DEFAULT_MONITORING_DATA_BATCH_SIZE);
        this.httpClient = createHttpClient(baseUrl, path);
        this.reportSync = reportSync;
	}
	
	protected HttpClient createHttpClient(String baseUrl, String path)
	{
		if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"))
		{
		    baseUrl = "http://" + baseUrl;
		}
		String restUrl = baseUrl.endsWith("/") ? (baseUrl + path) : (baseUrl + "/" + path);
		return HttpClientFactory.createHttpClient(restUrl, false);
	}
	
	protected boolean shouldReportSync()
    {
        return this.reportSync;
    }
	
	@Override
	protected void reportCompositeMonitoringDataList(final LambdaContext lambdaContext) throws IOException
	{
	    // Generated before branching, so the queue is drained on the calling thread before the
	    // parent's finally clears it. The async task works only on this captured list.
	    final List<String> compositeMonitoringDataList = generateCompositeMonitoringDataList();
		if (shouldReportSync())
        {
            sendCompositeMonitoringDataList(lambdaContext, compositeMonitoringDataList);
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
                        sendCompositeMonitoringDataList(lambdaContext, compositeMonitoringDataList);
                    }
                    catch (Throwable t)
                    {
                        // Runs after onInvocationEnd has returned, so failures here never reach
                        // the parent's logging catch; they are passed to
                        // ExceptionUtils.sneakyThrow inside the task.
                        ExceptionUtils.sneakyThrow(t);
                    }
                }
            });
            // Registers the pending send with the invocation completion barrier.
            InvocationCompletionBarrier.addBarrier(future);
        }
	}
	
	@Override
    protected void sendCompositeMonitoringData(LambdaContext lambdaContext, String compositeMonitoringData) throws IOException
    {
        // Debug mode logs the full payload body in addition to the target URL.
        if (LambdaSupport.isDebugEnabled())
        {
            lambdaContext.getLogger().log("[DEBUG] Sending monitoring data to " + this.httpClient.url() + " ...");
            lambdaContext.getLogger().log(compositeMonitoringData);
        }
        
        long start = System.currentTimeMillis();
        Response response = this.httpClient.post(compositeMonitoringData, HEADERS);

        long finish = System.currentTimeMillis();
        if (LambdaSupport.isDebugEnabled())
        {
            lambdaContext.getLogger().log("[DEBUG] Sent monitoring data to " + this.httpClient.url() + " in " + (finish - start) + " milliseconds with response code " + response.code());
        }

        // The response is closed in finally, whether the status check passes or throws.
        try
        {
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
