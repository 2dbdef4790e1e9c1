package com.melravo.trace.common.initialize;

import java.util.concurrent.CompletableFuture;

/**
 * An {@link EnvironmentInitializer} whose work can also run in the background.
 */
public interface EnvironmentAsyncInitializer extends EnvironmentInitializer {

    /**
     * Starts the initialization in the background.
     *
     * @return the future that completes when the initialization is done
     */
    default CompletableFuture<Void> initializeAsync() {
        // With no executor given, this runs on the default async pool; an exception from
        // initialize completes the future exceptionally.
        return CompletableFuture.runAsync(this::initialize);
    }
}
