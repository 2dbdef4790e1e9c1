package com.melravo.trace.common.initialize;

import com.melravo.trace.common.instance.InstanceDiscovery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Runs the {@link EnvironmentInitializer}s listed for discovery, once: the first of its methods to be called runs
 * them, and the later calls do nothing.
 */
public final class EnvironmentInitializerManager {

    /**
     * Read and written only from the synchronized methods, under the class lock.
     */
    private static boolean initialized = false;

    private EnvironmentInitializerManager() {
    }

    /**
     * Runs every initializer on the calling thread.
     */
    public static synchronized void ensureInitialized() {
        // An exception stops this loop; because the flag is already set, no later call runs the
        // remaining initializers.
        for (EnvironmentInitializer initializer : takeInitializers()) {
            initializer.initialize();
        }
    }

    /**
     * Runs the initializers that cannot run in the background, and starts the others in the background.
     *
     * @return the future that completes when the background initializations are done
     */
    public static synchronized CompletableFuture<Void> ensureInitializedAsyncIfPossible() {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // This nested call takes the same class lock, which is reentrant, so it does not block.
        for (EnvironmentAsyncInitializer asyncInitializer : ensureInitializedNonAsyncs()) {
            futures.add(asyncInitializer.initializeAsync());
        }
        // With no background initializers, the empty allOf is already complete; any failed
        // initialization completes it exceptionally.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    }

    /**
     * Runs the initializers that cannot run in the background, and leaves the others to the caller.
     *
     * @return the initializers that can run in the background, not run yet
     */
    public static synchronized List<EnvironmentAsyncInitializer> ensureInitializedNonAsyncs() {
        List<EnvironmentAsyncInitializer> asyncInitializers = new ArrayList<>();
        // Only the first call of any of the three methods gets a non-empty list; later calls get
        // an empty one.
        for (EnvironmentInitializer initializer : takeInitializers()) {
            if (initializer instanceof EnvironmentAsyncInitializer) {
                asyncInitializers.add((EnvironmentAsyncInitializer) initializer);
            } else {
                initializer.initialize();
            }
        }
        return asyncInitializers;
    }

    private static List<EnvironmentInitializer> takeInitializers() {
        if (initialized) {
            return Collections.emptyList();
        }
        // The flag is set before discovery, so a failing discovery is not retried by later calls.
        initialized = true;
        return InstanceDiscovery.instancesOf(EnvironmentInitializer.class);
    }
}
