package com.melravo.trace.common.terminate;

import com.melravo.trace.common.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Runs the registered {@link EnvironmentTerminator}s, by ascending order, when the JVM shuts down.
 */
public final class EnvironmentTerminatorManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentTerminatorManager.class);

    private static final List<EnvironmentTerminator> TERMINATORS = new ArrayList<>();

    static {
        // The hook is added when this class is first initialized, normally on the first
        // registration.
        Runtime.getRuntime().addShutdownHook(new Thread(EnvironmentTerminatorManager::terminate, "environment-terminator"));
    }

    private EnvironmentTerminatorManager() {
    }

    public static synchronized void registerEnvironmentTerminator(EnvironmentTerminator environmentTerminator) {
        TERMINATORS.add(environmentTerminator);
    }

    private static void terminate() {
        List<EnvironmentTerminator> terminators;
        synchronized (EnvironmentTerminatorManager.class) {
            // The copy is taken under the lock, so registrations made during shutdown are not run
            // and do not disturb the loop.
            terminators = new ArrayList<>(TERMINATORS);
        }
        // List.sort is stable, so terminators with equal order run in registration order.
        terminators.sort(Comparator.comparingInt(EnvironmentTerminator::order));
        for (EnvironmentTerminator terminator : terminators) {
            try {
                terminator.terminate();
            } catch (Throwable t) {
                LOGGER.error("Error occurred while terminating environment", t);
            }
        }
    }
}
