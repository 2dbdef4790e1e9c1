/*
 * Keeps one static, process-wide list of JdbcInterceptor objects and passes each JDBC query,
 * commit and rollback event to all of them in list order. The list is filled from
 * InstanceDiscovery when the class is first initialized, and can then be added to, trimmed or
 * emptied at runtime. Each dispatch method loops over the list and calls the hook of the same name
 * with its arguments unchanged. An exception thrown by one interceptor leaves the loop, so
 * interceptors later in the list miss that event.
 */
package com.melravo.trace.integrations.jdbc.intercept;

import com.melravo.trace.common.instance.InstanceDiscovery;
import com.melravo.trace.integrations.jdbc.DatabaseInfo;
import com.melravo.trace.integrations.jdbc.QueryInfo;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JdbcInterceptorManager {

    /**
     * CopyOnWriteArrayList lets the dispatch loops walk a snapshot while other threads add or
     * remove interceptors, so no ConcurrentModificationException is thrown.
     */
    private static final List<JdbcInterceptor> jdbcInterceptors = new CopyOnWriteArrayList<>();

    static {
        // Runs once, on class initialization, so discovered interceptors are registered before any
        // dispatch method can run.
        addJdbcInterceptorsFromClassPath();
    }

    private JdbcInterceptorManager() {}

    public static Collection<JdbcInterceptor> getJdbcInterceptors() {
        // The view is read-only but backed by the live list, so later additions and removals show
        // through it.
        return Collections.unmodifiableList(jdbcInterceptors);
    }

    public static void addJdbcInterceptorsFromClassPath() {
        // The list keeps duplicates, so calling this again appends whatever is discovered a second
        // time.
        jdbcInterceptors.addAll(InstanceDiscovery.instancesOf(JdbcInterceptor.class));
    }

    public static void addJdbcInterceptor(final JdbcInterceptor jdbcInterceptor) {
        // Adding the same interceptor twice makes it receive every event twice.
        jdbcInterceptors.add(jdbcInterceptor);
    }

    public static void removeJdbcInterceptor(final JdbcInterceptor jdbcInterceptor) {
        // Removes only the first element equal to the argument; a second copy stays registered.
        jdbcInterceptors.remove(jdbcInterceptor);
    }

    public static void clearJdbcInterceptors() {
        // Also drops the interceptors found on the classpath; addJdbcInterceptorsFromClassPath
        // registers discovered ones again.
        jdbcInterceptors.clear();
    }

    public static void onBeforeExecuteQuery(Statement statement, String query, QueryInfo queryInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onBeforeExecuteQuery(statement, query, queryInfo);
        }
    }

    public static void onAfterExecuteQuery(Statement statement, String query, QueryInfo queryInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onAfterExecuteQuery(statement, query, queryInfo);
        }
    }

    public static void onErrorExecuteQuery(Statement statement, String query, QueryInfo queryInfo, Throwable error) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onErrorExecuteQuery(statement, query, queryInfo, error);
        }
    }

    public static void onBeforeCommit(Connection connection, DatabaseInfo databaseInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onBeforeCommit(connection, databaseInfo);
        }
    }

    public static void onAfterCommit(Connection connection, DatabaseInfo databaseInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onAfterCommit(connection, databaseInfo);
        }
    }

    public static void onCommitError(Connection connection, Throwable throwable, DatabaseInfo databaseInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onCommitError(connection, throwable, databaseInfo);
        }
    }

    public static void onBeforeRollback(Connection connection, DatabaseInfo databaseInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onBeforeRollback(connection, databaseInfo);
        }
    }

    public static void onAfterRollback(Connection connection, DatabaseInfo databaseInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onAfterRollback(connection, databaseInfo);
        }
    }

    public static void onRollbackError(Connection connection, Throwable throwable, DatabaseInfo databaseInfo) {
        for (JdbcInterceptor jdbcInterceptor : jdbcInterceptors) {
            jdbcInterceptor.onRollbackError(connection, throwable, databaseInfo);
        }
    }
}
