/*
 * Checks that discovered environment initializers run on the first synchronous initialization and
 * not again. After the first run, log support is active and the invocation API service is set;
 * after the service is cleared, later calls leave it null.
 */
package com.melravo.trace.common.initialize;

import com.melravo.trace.api.invocation.annotations.InvocationAPI;
import com.melravo.trace.invocation.api.InvocationAPIServiceImpl;
import com.melravo.trace.log.initialize.LogSupportInitializer;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EnvironmentInitializerManagerTest {

    @Test
    public void discoveredInitializersRunOnce() {
        assertFalse(LogSupportInitializer.isLogSupportActive());
        assertTrue(EnvironmentInitializerManager.ensureInitializedNonAsyncs().isEmpty());

        assertTrue(LogSupportInitializer.isLogSupportActive());
        assertTrue(InvocationAPI.getInvocationAPIService() instanceof InvocationAPIServiceImpl);

        // Clearing the service is the marker: if the initializers ran again they would set it anew
        // and the null check would fail.
        InvocationAPI.setInvocationAPIService(null);
        EnvironmentInitializerManager.ensureInitialized();
        // Asserted done on return, so no initialization is left pending.
        assertTrue(EnvironmentInitializerManager.ensureInitializedAsyncIfPossible().isDone());
        assertTrue(InvocationAPI.getInvocationAPIService() == null);
    }
}
