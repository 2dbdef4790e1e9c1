/*
 * Sends monitoring data to an HTTP collector as JSON, either one item per request or grouped into
 * batches. Each item is serialized, then wrapped together with its type, class and the API key.
 * report(M) either posts that result at once or, when the current thread holds a ReportingContext,
 * adds it to that context. report(Collection) installs such a context in a thread-local and hands
 * the collection to the parent class's report. It then removes the context, splits the collected
 * strings into JSON arrays of at most 100 items and 1048576 characters, and posts each array
 * through sendData to one URL built from a base URL and path.
 */
package com.melravo.trace.common.report.impl;

import com.melravo.trace.common.MonitoringSupport;
import com.melravo.trace.common.logger.LoggerFactory;
import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.report.MonitoringDataReportException;
import com.melravo.trace.common.serde.impl.JsonMonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;
import com.melravo.trace.common.util.IOUtils;
import com.melravo.trace.common.util.PropertyUtils;
import com.melravo.trace.utils.http.HttpClient;
import com.melravo.trace.utils.http.HttpClientFactory;
import com.melravo.trace.utils.http.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class HttpMonitoringDataReporter<M extends MonitoringData> extends AbstractMonitoringDataReporter<M> {

    /**
     * Read once when the class loads; it goes both into the Authorization header and into each
     * wrapped item.
     */
    protected static final String API_KEY = PropertyUtils.getApiKey();

    /**
     * Batch limits used by generateBatchedMonitoringDataList: a batch is closed before the item
     * that would take it past 100 items or 1048576 characters of serialized text.
     */
    protected static final int MAX_MONITOR_DATA_BATCH_COUNT = 100;
    protected static final int MAX_MONITOR_DATA_BATCH_SIZE = 1048576; // 1MB

    protected static final String PATH = "monitoring-data";
    /**
     * Used by the no-argument constructor; overridable through the melravo.report.rest.baseurl
     * property.
     */
    protected static final String DEFAULT_BASE_URL =
            PropertyUtils.getStringProperty("melravo.report.rest.baseurl", "https://collector.tracing.melravo.com/v1/");

    protected static final boolean DEFAULT_TRUST_ALL_CERTIFICATES =
            PropertyUtils.getBooleanProperty("melravo.report.rest.trustallcertificates", false);

    /**
     * Built once and shared by all instances; every post sends these headers.
     */
    protected static final Map<String, String> HEADERS = new HashMap<String, String>() {{
        put("Content-type", "application/json");
        put("Authorization", "ApiKey " + API_KEY);
    }};

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Holds a ReportingContext only while report(Collection) runs on that thread; report(M) checks
     * it to decide between buffering and sending at once.
     */
    protected final ThreadLocal<ReportingContext> threadLocalReportingContext = new ThreadLocal<>();

    protected final HttpClient httpClient;


    public HttpMonitoringDataReporter() {
        this(DEFAULT_BASE_URL, PATH);
    }

    public HttpMonitoringDataReporter(String baseUrl, String path) {
        this(baseUrl, path, DEFAULT_TRUST_ALL_CERTIFICATES);
    }

    public HttpMonitoringDataReporter(String baseUrl, String path, boolean trustAllCertificates) {
        // The JSON serializer passed to the parent is the monitoringDataSerDe that report(M) uses.
        super(new JsonMonitoringDataSerDe(false));

        this.httpClient = createHttpClient(baseUrl, path, trustAllCertificates);
    }

    private HttpClient createHttpClient(String baseUrl, String path, boolean trustAllCertificates) {
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "http://" + baseUrl;
        }

        String restUrl;
        if (baseUrl.endsWith("/")) {
            restUrl = baseUrl + path;
        } else {
            restUrl = baseUrl + "/" + path;
        }

        return HttpClientFactory.createHttpClient(restUrl, trustAllCertificates);
    }

    @Override
    public void report(M monitoringData) throws MonitoringDataReportException {
        // Null unless this call runs inside report(Collection) on the same thread.
        ReportingContext reportingContext = threadLocalReportingContext.get();

        try {
            // A serialization error or a failed post surfaces as IOException and is rethrown as
            // MonitoringDataReportException with the cause kept.
            String serializedMonitoringData = monitoringDataSerDe.serialize(monitoringData);
            String wrappedMonitoringData = JsonWrappedMonitoringDataSerDe.wrap(
                    serializedMonitoringData,
                    monitoringData.getType(),
                    monitoringData.getClass(),
                    API_KEY);

            if (reportingContext != null) {
                reportingContext.addMonitoringData(wrappedMonitoringData);
            } else {
                doReport(wrappedMonitoringData);
            }
        } catch (IOException e) {
            throw new MonitoringDataReportException("Unable to report monitoring data: " + e.getMessage(), e);
        }
    }

    @Override
    protected void doReport(String serializedMonitoringData) throws IOException {
        sendData(serializedMonitoringData);
    }

    @Override
    public void report(Collection<M> monitoringDataCollection) throws MonitoringDataReportException {
        // A fresh context per call, and thread-local, so calls running on other threads never
        // share a list.
        ReportingContext reportingContext = new ReportingContext();
        threadLocalReportingContext.set(reportingContext);

        try {
            super.report(monitoringDataCollection);
        } catch (Throwable e) {
            threadLocalReportingContext.remove();
            try {
                doReportBatch(reportingContext);
            } catch (IOException e1) {
                throw new MonitoringDataReportException("Unable to report monitoring data in batch: " + e1.getMessage(), e1);
            }

            throw e;
        }

        // The context is removed before sending so that later report(M) calls on this thread post
        // directly instead of adding to a list nobody reads.
        threadLocalReportingContext.remove();
        try {
            doReportBatch(reportingContext);
        } catch (IOException e) {
            throw new MonitoringDataReportException("Unable to report monitoring data in batch: " + e.getMessage(), e);
        }
    }

    protected void doReportBatch(ReportingContext reportingContext) throws IOException {
        List<String> batchedMonitoringDataList = generateBatchedMonitoringDataList(reportingContext);
        sendBatchedMonitoringDataList(batchedMonitoringDataList);
    }

    /**
     * Joins already serialized items into JSON array text with ", " separators; an empty list
     * gives "[]".
     */
    protected String createBatchedMonitoringData(List<String> monitoringDatas) {
        StringBuilder batchedMonitoringDataBuilder = new StringBuilder(8192);
        batchedMonitoringDataBuilder.append("[");
        for (int j = 0; j < monitoringDatas.size(); j++) {
            String subMonitoringData = monitoringDatas.get(j);
            if (j > 0) {
                batchedMonitoringDataBuilder.append(", ");
            }

            batchedMonitoringDataBuilder.append(subMonitoringData);
        }
        batchedMonitoringDataBuilder.append("]");
        return batchedMonitoringDataBuilder.toString();
    }

    /**
     * Greedy split in input order: an item joins the current batch unless that would pass 100
     * items or 1048576 characters, in which case the current batch is closed first. For example,
     * 250 small items give batches of 100, 100 and 50, and two items of 600000 characters each go
     * out one per batch. An item larger than the size limit still forms its own batch, because
     * only a non-empty batch is closed.
     */
    protected List<String> generateBatchedMonitoringDataList(ReportingContext reportingContext) {
        // The capacity is only a size hint: item count / 100 + 1 batches.
        List<String> batchedMonitoringDataList = new ArrayList<>(reportingContext.serializedMonitoringDataList.size() / MAX_MONITOR_DATA_BATCH_COUNT + 1);
        List<String> subMonitoringDatas = new ArrayList<>(MAX_MONITOR_DATA_BATCH_COUNT);
        int subMonitoringDatasSize = 0;

        for (String serializedMonitoringData : reportingContext.serializedMonitoringDataList) {
            int newCount = subMonitoringDatas.size() + 1;
            int newSize = subMonitoringDatasSize + serializedMonitoringData.length();
            if (newCount > MAX_MONITOR_DATA_BATCH_COUNT || newSize > MAX_MONITOR_DATA_BATCH_SIZE) {
                if (subMonitoringDatas.size() > 0) {
                    String batchedMonitoringData = createBatchedMonitoringData(subMonitoringDatas);
                    batchedMonitoringDataList.add(batchedMonitoringData);
                }

                subMonitoringDatas.clear();
                subMonitoringDatasSize = 0;
            }

            subMonitoringDatas.add(serializedMonitoringData);
            subMonitoringDatasSize += serializedMonitoringData.length();
        }

        // Emits the final partial batch; an empty context yields an empty list, so nothing is
        // sent.
        if (subMonitoringDatas.size() > 0) {
            String batchedMonitoringData = createBatchedMonitoringData(subMonitoringDatas);
            batchedMonitoringDataList.add(batchedMonitoringData);
        }
        return batchedMonitoringDataList;
    }

    /**
     * Sends batches one after another; the first failing post throws, and the remaining batches
     * are not sent.
     */
    protected void sendBatchedMonitoringDataList(List<String> batchedMonitoringDataList) throws IOException {
        for (String batchedMonitoringData : batchedMonitoringDataList) {
            sendData(batchedMonitoringData);
        }
    }

    /**
     * Posts one request body with the shared headers and throws IOException when IOUtils judges
     * the response code erroneous; the response is closed in either case. Size and timing are
     * logged only in debug mode, and the size is a character count.
     */
    protected void sendData(String data) throws IOException {
        if (MonitoringSupport.isDebugEnable()) {
            logger.info("Sending monitoring data to " + httpClient.url() + " with size " + data.length() + " ...");
            logger.debug(data);
        }

        long start = System.currentTimeMillis();
        Response response = httpClient.post(data, HEADERS);
        long finish = System.currentTimeMillis();
        if (MonitoringSupport.isDebugEnable()) {
            logger.debug("Sent monitoring data to {} in {} milliseconds with response code {}",
                    httpClient.url(),
                    finish - start,
                    response.code());
        }

        try {
            if (IOUtils.isCollectorResponseErroneous(response.code())) {
                throw new IOException(String.format("Error occurred (response code: %d) while sending monitoring data", response.code()));
            }
        } finally {
            response.close();
        }
    }

    /**
     * Per-call buffer of wrapped items; only the thread whose thread-local holds it touches it.
     */
    private class ReportingContext {

        private final List<String> serializedMonitoringDataList = new ArrayList<>(32);

        private void addMonitoringData(String serializedMonitoringData) {
            serializedMonitoringDataList.add(serializedMonitoringData);
        }
    }
}
