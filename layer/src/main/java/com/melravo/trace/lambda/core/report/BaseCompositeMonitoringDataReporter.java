/*
 * Buffers the monitoring data reported during one invocation in a concurrent queue and, at
 * invocation end, drains it into serialized payloads that a subclass sends. Application-aware
 * items have their application fields cleared and are grouped into composite records of up to the
 * batch size. Each composite gets a fresh random id and the current application info. Other items
 * are serialized one by one. Both onInvocationStart and onInvocationEnd clear the queue, so only
 * data reported between those two calls is sent. The inner future class offers a deferred,
 * one-shot form of the same drain-and-send step.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.model.ApplicationAwareMonitoringData;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.model.MutableApplicationAwareMonitoringData;
import com.melravo.trace.common.model.impl.StandardCompositeMonitoringData;
import com.melravo.trace.common.serde.MonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonMonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;
import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.lambda.core.LambdaSupport;
import com.melravo.trace.lambda.core.handler.LambdaContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseCompositeMonitoringDataReporter<M extends MonitoringData> implements InvocationAwareMonitoringDataReporter<M>
{

	/**
	 * Shared between report, which may be called from several threads, and the drain at invocation
	 * end. Being concurrent lets polling and adding interleave without locking.
	 */
	protected final ConcurrentLinkedQueue<M> bufferedMonitoringDataQueue = new ConcurrentLinkedQueue<M>();
    protected final MonitoringDataSerDe monitoringDataSerDe;
    /**
     * Maximum number of items polled into one composite. It must be positive: zero makes the list
     * capacity computation divide by zero, and a negative value never polls, so the drain loop
     * never ends.
     */
    protected final int monitoringDataBatchSize;
    
    public BaseCompositeMonitoringDataReporter(int monitoringDataBatchSize)
    {
        this(new JsonMonitoringDataSerDe(false), monitoringDataBatchSize);
    }

    public BaseCompositeMonitoringDataReporter(MonitoringDataSerDe monitoringDataSerDe, int monitoringDataBatchSize)
    {
        this.monitoringDataSerDe = monitoringDataSerDe;
        this.monitoringDataBatchSize = monitoringDataBatchSize;
    }
    
    @Override
    public void report(M monitoringData)
    {
        // Only enqueues; serialization and the removal of application fields happen later, when
        // the queue is drained.
        this.bufferedMonitoringDataQueue.add(monitoringData);
    }
    
    /**
     * Serializes with the configured serde, then wraps the result with the data's type, its class
     * and the API key taken from LambdaSupport.
     */
    protected String serializeMonitoringData(MonitoringData monitoringData) throws IOException
    {
        String serializedMonitoringData = this.monitoringDataSerDe.serialize(monitoringData);
        return JsonWrappedMonitoringDataSerDe.wrap(serializedMonitoringData, monitoringData.getType(), monitoringData.getClass(), LambdaSupport.getApiKey());
    }
    
    protected List<String> generateCompositeMonitoringDataList() throws IOException
    {
        // The capacity is only an estimate, for example 250 items with batch size 100 gives 3
        // slots; items serialized on their own add extra entries, and the list grows past it.
        List<String> monitoringDataList = new ArrayList<String>(this.bufferedMonitoringDataQueue.size() / this.monitoringDataBatchSize + 1);
        MutableApplicationAwareMonitoringData mutableBufferedMonitoringData;
        StandardCompositeMonitoringData compositeMonitoringData;
        M bufferedMonitoringData;
        boolean finished = false;
        boolean addedCompositeData;
        // Each pass builds one composite and ends the loop once poll returns null. With batch size
        // 100, 250 application-aware items give passes of 100, 100 and 50, so 3 payloads; exactly
        // 200 give 2, because the third pass polls null at once and adds nothing. An empty queue
        // yields an empty list.
        while (!finished)
        {
            compositeMonitoringData = new StandardCompositeMonitoringData(
                UUID.randomUUID().toString(),
                MonitoringSupport.getApplicationInfo()
            );
            
            addedCompositeData = false;
            for (int i = 0; i < this.monitoringDataBatchSize; i++)
            {
                bufferedMonitoringData = this.bufferedMonitoringDataQueue.poll();
                if (bufferedMonitoringData == null)
                {
                    finished = true;
                    break;
                }
                
                if (bufferedMonitoringData instanceof MutableApplicationAwareMonitoringData)
                {
                    mutableBufferedMonitoringData = (MutableApplicationAwareMonitoringData) bufferedMonitoringData;
                    
                    // The composite is built with the application info once, so these per-item
                    // copies are cleared. This mutates the reported object itself, and the caller
                    // will see the change.
                    mutableBufferedMonitoringData.setDataModelVersion(null);
                    mutableBufferedMonitoringData.setAgentVersion(null);
                    mutableBufferedMonitoringData.setApplicationId(null);
                    mutableBufferedMonitoringData.setApplicationInstanceId(null);
                    mutableBufferedMonitoringData.setApplicationDomainName(null);
                    mutableBufferedMonitoringData.setApplicationClassName(null);
                    mutableBufferedMonitoringData.setApplicationName(null);
                    mutableBufferedMonitoringData.setApplicationStage(null);
                    mutableBufferedMonitoringData.setApplicationVersion(null);
                    mutableBufferedMonitoringData.setApplicationRuntime(null);
                    mutableBufferedMonitoringData.setApplicationRuntimeVersion(null);
                    mutableBufferedMonitoringData.setApplicationTags(null);
                }
                
                if (bufferedMonitoringData instanceof ApplicationAwareMonitoringData)
                {
                    compositeMonitoringData.addMonitoringData((ApplicationAwareMonitoringData) bufferedMonitoringData);
                    addedCompositeData = true;
                }
                else
                {
                    // Items that are not application-aware are serialized on their own and land in
                    // the list ahead of the composite of the same pass.
                    monitoringDataList.add(serializeMonitoringData(bufferedMonitoringData));
                }
            }
            
            // Prevents emitting an empty composite when a pass polled nothing or only
            // non-application-aware items.
            if (addedCompositeData)
            {
                monitoringDataList.add(serializeMonitoringData(compositeMonitoringData));
            }
        }
        
        return monitoringDataList;
    }
    
    @Override
    public void onInvocationStart(LambdaContext lambdaContext)
    {
        // Discards anything left over from a previous invocation before the new one starts
        // reporting.
        this.bufferedMonitoringDataQueue.clear();
    }

    @Override
    public void onInvocationEnd(LambdaContext lambdaContext)
    {
        // Failures are logged to the Lambda logger instead of being thrown, so a reporting error
        // does not propagate out of invocation end. The finally block clears the queue even after
        // an exception, which drops items that were not drained.
        try
        {
            reportCompositeMonitoringDataList(lambdaContext);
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
    
    /**
     * The default sends on the calling thread. Subclasses can override this to move the send
     * elsewhere, but generation still has to happen before onInvocationEnd clears the queue.
     */
    protected void reportCompositeMonitoringDataList(LambdaContext lambdaContext) throws IOException
    {
        List<String> compositeMonitoringDataList = generateCompositeMonitoringDataList();
        sendCompositeMonitoringDataList(lambdaContext, compositeMonitoringDataList);
    }
    
    /**
     * Sends the payloads in list order. The first IOException stops the loop, so later payloads
     * are not sent.
     */
    protected void sendCompositeMonitoringDataList(LambdaContext lambdaContext, List<String> compositeMonitoringDataList) throws IOException
    {
        for (String compositeMonitoringData : compositeMonitoringDataList)
        {
            sendCompositeMonitoringData(lambdaContext, compositeMonitoringData);
        }
    }
    
    /**
     * Delivers one serialized payload, either a composite or a single wrapped item.
     */
    protected abstract void sendCompositeMonitoringData(LambdaContext lambdaContext, String compositeMonitoringData) throws IOException;

    /**
     * A future whose first get call drains and sends the buffer on the caller's thread. The id is
     * used only for equality and hashing.
     */
    @SuppressWarnings("rawtypes")
	protected class CompositeMonitoringDataSendFuture implements Future
    {
        private final String id;
        private final LambdaContext lambdaContext;
        
        /**
         * Volatile so that isDone, which is not synchronized, sees the flag that get sets.
         */
        private volatile boolean done = false;
        
        protected CompositeMonitoringDataSendFuture(String id, LambdaContext lambdaContext)
        {
            super();
            this.id = id;
            this.lambdaContext = lambdaContext;
        }
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            // Cancellation is not supported, which is why isCancelled reports false.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled()
        {
            return false;
        }

        @Override
        public boolean isDone()
        {
            return this.done;
        }

        @Override
        public synchronized Object get() throws InterruptedException, ExecutionException
        {
            if (this.done)
            {
                return null;
            }
            
            try
            {
            	List<String> compositeMonitoringDataList = generateCompositeMonitoringDataList();
            	sendCompositeMonitoringDataList(this.lambdaContext, compositeMonitoringDataList);
            }
            catch (Throwable t)
            {
            	this.lambdaContext.getLogger().log("[ERROR] " + ExceptionUtils.toString(t));
            }
            finally
            {
                bufferedMonitoringDataQueue.clear();
                this.done = true;
            }
            return null;
        }

        @Override
        public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
        {
            // A timed wait is not supported; callers have to use the untimed get.
            throw new UnsupportedOperationException();
        }

        @SuppressWarnings({ "unchecked" })
		@Override
        public boolean equals(Object o)
        {
            // Equality depends only on the id: two futures with the same id, or both with a null
            // id, are equal whatever context they hold.
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }
            
            BaseCompositeMonitoringDataReporter<M>.CompositeMonitoringDataSendFuture that = (BaseCompositeMonitoringDataReporter<M>.CompositeMonitoringDataSendFuture) o;

            return this.id != null ? this.id.equals(that.id) : that.id == null;
        }

        @Override
        public int hashCode()
        {
            return this.id != null ? this.id.hashCode() : 0;
        }
    }
    
}
