package com.melravo.trace.integrations.jdbc.intercept;

import com.melravo.trace.integrations.jdbc.DatabaseInfo;
import com.melravo.trace.integrations.jdbc.QueryInfo;

import java.sql.Connection;
import java.sql.Statement;

/**
 * This interface allows to register interceptor before and after
 * executing query or commit & rollback operation
 */
public interface JdbcInterceptor {

    /**
     * Method that will be called before execution of query
     *
     * @param statement which will be used to execute query
     * @param query which will be executed
     * @param queryInfo info about query
     */
    void onBeforeExecuteQuery(Statement statement, String query, QueryInfo queryInfo);

    /**
     * Method that will be called after execution of query
     *
     * @param statement which was used during query execution
     * @param query which will be executed
     * @param queryInfo info about query
     */
    void onAfterExecuteQuery(Statement statement, String query, QueryInfo queryInfo);

    /**
     * Method that will be called if error occur during execution of query
     *
     * @param statement which was used during query execution
     * @param query which will be executed
     * @param queryInfo info about query
     * @param error which occured during query execution
     */
    void onErrorExecuteQuery(Statement statement, String query, QueryInfo queryInfo, Throwable error);

    /**
     * Method that will be called before commit is performed
     *
     * @param connection which will be used during commit
     * @param databaseInfo which represent target database
     */
    void onBeforeCommit(Connection connection, DatabaseInfo databaseInfo);

    /**
     * Method that will be called after commit was performed
     *
     * @param connection which be used during commit
     * @param databaseInfo which represent target database
     */
    void onAfterCommit(Connection connection, DatabaseInfo databaseInfo);

    /**
     * Method that will be called when error occured during commit
     *
     * @param connection which be used during commit
     * @param throwable which occured during commit
     * @param databaseInfo which represent target database
     */
    void onCommitError(Connection connection, Throwable throwable, DatabaseInfo databaseInfo);

    /**
     * Method that will be called before rollback is performed
     *
     * @param connection which will be used during rollback
     * @param databaseInfo which represent target database
     */
    void onBeforeRollback(Connection connection, DatabaseInfo databaseInfo);

    /**
     * Method that will be called after rollback was performed
     *
     * @param connection which be used during rollback
     * @param databaseInfo which represent target database
     */
    void onAfterRollback(Connection connection, DatabaseInfo databaseInfo);

    /**
     * Method that will be called when error occured during rollback
     *
     * @param connection which be used during rollback
     * @param throwable which occured during rollback
     * @param databaseInfo which represent target database
     */
    void onRollbackError(Connection connection, Throwable throwable, DatabaseInfo databaseInfo);
}
