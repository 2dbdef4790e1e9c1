/*
 * Serializes monitoring data to JSON and wraps it. When the JSON exceeds a fixed character limit
 * it is compressed and encoded first, so the text written to the Lambda context log stays smaller.
 * Oversized data triggers an info message, and a warning follows if even the compressed form is
 * over the limit. Both messages go to the current Lambda context logger, or to standard out and
 * standard error when no context is bound.
 */
package com.melravo.trace.lambda.core.report;

import com.melravo.trace.common.model.MonitoringData;
import com.melravo.trace.common.serde.impl.JsonMonitoringDataSerDe;
import com.melravo.trace.common.serde.impl.JsonWrappedMonitoringDataSerDe;
import com.melravo.trace.common.util.StringUtils;
import com.melravo.trace.lambda.core.handler.LambdaContext;
import com.melravo.trace.lambda.core.handler.LambdaContextProvider;

import java.io.IOException;

class DataSizeAwareJsonWrappedMonitoringDataSerDe extends JsonWrappedMonitoringDataSerDe
{

    /**
     * Measured in characters, as returned by String.length. 196608 is 192 × 1024.
     */
    private static final int MAX_DATA_LENGTH = 196608;

    public DataSizeAwareJsonWrappedMonitoringDataSerDe()
    {
        super(new JsonMonitoringDataSerDe(false));
    }

    @Override
    public String serialize(MonitoringData monitoringData) throws IOException
    {
        String serializedMonitoringData = serializeMonitoringData(monitoringData);
        // The comparison is strict, so data of exactly 196608 characters is wrapped uncompressed.
        if (serializedMonitoringData.length() > MAX_DATA_LENGTH)
        {
            LambdaContext lambdaContext = LambdaContextProvider.getCurrentContext();

            String logMsg1 = String.format("[INFO] Monitoring data size (%d) is more than max size (%d), so it will be compressed before writing to LambdaSupport context logger",
                serializedMonitoringData.length(),
                MAX_DATA_LENGTH);
            if (lambdaContext != null)
            {
                lambdaContext.getLogger().log(logMsg1);
            }
            else
            {
                System.out.println(logMsg1);
            }

            // The compressed text replaces the JSON and is wrapped even if it is still over the
            // limit; the check that follows only logs a warning.
            serializedMonitoringData = StringUtils.compressAndEncode(serializedMonitoringData);
            if (serializedMonitoringData.length() > MAX_DATA_LENGTH)
            {
                String logMsg2 = String.format("[WARN] Monitoring data size (%d) is more than max size (%d) even though it was compressed, so possibly it will be splitted and cannot be parsed correctly after writing to Lambda context logger",
                    serializedMonitoringData.length(),
                    MAX_DATA_LENGTH);
                if (lambdaContext != null)
                {
                    lambdaContext.getLogger().log(logMsg2);
                }
                else
                {
                    System.err.println(logMsg2);
                }
            }

            // The encoded text is quoted so it sits in the wrapper as a JSON string. The final
            // flag is true only on this compressed path.
            return wrapSerializedMonitoringData("\"" + serializedMonitoringData + "\"", monitoringData.getType(), monitoringData.getClass(), this.apiKey, true);
        }
        else
        {
            return wrapSerializedMonitoringData(serializedMonitoringData, monitoringData.getType(), monitoringData.getClass(), this.apiKey, false);
        }
    }

}
