/*
 * Runs the same four JDBC tracing checks as the MySQL test against a PostgreSQL 9.6.8 container. A
 * Statement SELECT, a PreparedStatement SELECT, a commit and a rollback must each leave one span.
 * That span's timestamps must fit the window measured around the call, and its tags must name
 * postgresql. The container starts once per class, hooks around each test create and then drop the
 * users table, and every connection URL comes from getConnectionUrl.
 */
package com.melravo.trace.integrations.jdbc;

import com.melravo.trace.common.util.ExceptionUtils;
import com.melravo.trace.core.BaseTraceTest;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanRecorder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;

import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsNull;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.testcontainers.containers.PostgreSQLContainer;

import static org.junit.Assert.assertThat;

/**
 * Differs from MySQLTraceTest only in the container, the table DDL, the URL layout and the
 * expected "POSTGRESQL" and "postgresql" names. The two classes share no test code, so a change to
 * the checks must be made in both.
 */
public class PostgreSQLTraceTest extends BaseTraceTest {

    protected static final String CREATE_USERS_TABLE_SQL_SCRIPT =
            "CREATE TABLE users (\n"
                + "    id SERIAL PRIMARY KEY);";

    protected static final String DROP_USERS_TABLE_SQL_SCRIPT = "DROP TABLE users";

    /**
     * getConnectionUrl reads it, so any connection made before beforeAll's start() has no mapped
     * port to use.
     */
    private static PostgreSQLContainer postgreSQL;

    @BeforeClass
    public static void beforeAll() {
        // The image tag pins the server to PostgreSQL 9.6.8 for every test in the class.
        postgreSQL = new PostgreSQLContainer("postgres:9.6.8");
        postgreSQL.start();
    }

    @AfterClass
    public static void afterAll() {
        postgreSQL.close();
    }

    protected String getConnectionPrefix() {
        return "jdbc:melravo:postgresql://";
    }

    protected String getConnectionUrl() {
        return getConnectionPrefix()
                + "localhost:"
                + postgreSQL.getMappedPort(PostgreSQLContainer.POSTGRESQL_PORT)
                + "/"
                + postgreSQL.getDatabaseName()
                + "?user="
                + postgreSQL.getUsername()
                + "&password="
                + postgreSQL.getPassword();
    }

    @Override
    protected void beforeSetUp() throws Exception {
        // The parent hook runs first. CREATE TABLE has no IF NOT EXISTS, so it fails if a previous
        // afterTearDown left the table behind. Any Throwable is handed to
        // ExceptionUtils.sneakyThrow.
        super.beforeSetUp();
        // Closing the connection also closes the statement made on it.
        try (Connection connection = DriverManager.getConnection(getConnectionUrl())) {
            connection.createStatement().executeUpdate(CREATE_USERS_TABLE_SQL_SCRIPT);
        } catch (final Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }
    }

    @Override
    protected void afterTearDown() throws Exception {
        // Drops the table after the parent teardown so that the next beforeSetUp can create it
        // again.
        super.afterTearDown();
        // Closing the connection also closes the statement made on it.
        try (Connection connection = DriverManager.getConnection(getConnectionUrl())) {
            connection.createStatement().executeUpdate(DROP_USERS_TABLE_SQL_SCRIPT);
        } catch (final Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }
    }

    @Test
    public void sqlQueryOverStatementShouldBeTraced() throws SQLException {
        int userId = 1234;
        String queryTemplate = "SELECT * FROM users WHERE id=?";
        // "SELECT * FROM users WHERE id=1234" is the text executed, while the span is expected to
        // report the "?" template.
        String queryActual = queryTemplate.replace("?", String.valueOf(userId));

        MelravoTracer tracer = TraceSupport.getTracer();
        MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        String connectionUrl = getConnectionUrl();
        // Connecting happens before start is read, keeping connection time out of the duration
        // bound.
        Connection connection = DriverManager.getConnection(connectionUrl);
        
        long start = System.currentTimeMillis();
        {
            Statement statement = connection.createStatement();
            statement.execute(queryActual);
        }
        long finish = System.currentTimeMillis();

        Collection<MelravoSpan> spans = spanRecorder.get();
        assertThat(spans, IsNull.notNullValue());
        assertThat(spans.size(), Is.is(1));

        MelravoSpan span = spans.iterator().next();
        assertThat(span, IsNull.notNullValue());

        assertThat(span.getDomainName(), Is.is("DB"));
        assertThat(span.getClassName(), Is.is("POSTGRESQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        // A worked case for these window checks: with start 2000 and finish 2005, the span must
        // start at or after 2000, finish at or before 2005 and last at most 5.
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("postgresql"));
        // Compared with queryTemplate, so the executed literal 1234 must not appear in
        // db.statement.
        assertThat(span.getTag("db.statement"), Is.is(queryTemplate));
        assertThat(span.getTag("db.statement.type"), Is.is("SELECT"));
        // A SELECT is expected to map to READ, compared by enum name.
        assertThat(span.getTag("operation.type"), Is.is(QueryOperationType.READ.name()));
        // The statement made on it closes with the connection.
        connection.close();
    }

    @Test
    public void sqlQueryOverPreparedStatementShouldBeTraced() throws SQLException {
        int userId = 1234;
        String queryTemplate = "SELECT * FROM users WHERE id=?";
        String queryActual = queryTemplate.replace("?", String.valueOf(userId));

        MelravoTracer tracer = TraceSupport.getTracer();
        MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        String connectionUrl = getConnectionUrl();
        Connection connection = DriverManager.getConnection(connectionUrl);
        
        long start = System.currentTimeMillis();
        {
            // The template is prepared and 1234 is bound as parameter 1, so the SQL text sent is
            // already the template that db.statement must equal.
            PreparedStatement statement = connection.prepareStatement(queryTemplate);
            statement.setInt(1, userId);
            statement.execute();
        }
        long finish = System.currentTimeMillis();

        Collection<MelravoSpan> spans = spanRecorder.get();
        assertThat(spans, IsNull.notNullValue());
        assertThat(spans.size(), Is.is(1));

        MelravoSpan span = spans.iterator().next();
        assertThat(span, IsNull.notNullValue());

        assertThat(span.getDomainName(), Is.is("DB"));
        assertThat(span.getClassName(), Is.is("POSTGRESQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("postgresql"));
        assertThat(span.getTag("db.statement"), Is.is(queryTemplate));
        assertThat(span.getTag("db.statement.type"), Is.is("SELECT"));
        assertThat(span.getTag("operation.type"), Is.is(QueryOperationType.READ.name()));
        // The statement made on it closes with the connection.
        connection.close();
    }

    @Test
    public void commitShouldBeTraced() throws SQLException {
        MelravoTracer tracer = TraceSupport.getTracer();
        MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        String connectionUrl = getConnectionUrl();
        Connection connection = DriverManager.getConnection(connectionUrl);
        // Switched off before the window opens, so only commit is timed. Connection.commit may
        // throw while auto-commit is on.
        connection.setAutoCommit(false);

        long start = System.currentTimeMillis();
        {
            connection.commit();
        }
        long finish = System.currentTimeMillis();

        Collection<MelravoSpan> spans = spanRecorder.get();
        assertThat(spans, IsNull.notNullValue());
        assertThat(spans.size(), Is.is(1));

        MelravoSpan span = spans.iterator().next();
        assertThat(span, IsNull.notNullValue());

        assertThat(span.getDomainName(), Is.is("DB"));
        assertThat(span.getClassName(), Is.is("POSTGRESQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("postgresql"));
        // Commit carries no SQL text, so only the statement type and the COMMIT operation type are
        // checked.
        assertThat(span.getTag("db.statement.type"), Is.is("COMMIT"));
        assertThat(span.getTag("operation.type"), Is.is(QueryOperationType.COMMIT.name()));
        connection.close();
    }

    @Test
    public void rollbackShouldBeTraced() throws SQLException {
        MelravoTracer tracer = TraceSupport.getTracer();
        MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        String connectionUrl = getConnectionUrl();
        Connection connection = DriverManager.getConnection(connectionUrl);
        // Auto-commit is turned off outside the window, as in commitShouldBeTraced, because
        // rollback may throw in auto-commit mode.
        connection.setAutoCommit(false);

        long start = System.currentTimeMillis();
        {
            connection.rollback();
        }
        long finish = System.currentTimeMillis();

        Collection<MelravoSpan> spans = spanRecorder.get();
        assertThat(spans, IsNull.notNullValue());
        assertThat(spans.size(), Is.is(1));

        MelravoSpan span = spans.iterator().next();
        assertThat(span, IsNull.notNullValue());

        assertThat(span.getDomainName(), Is.is("DB"));
        assertThat(span.getClassName(), Is.is("POSTGRESQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("postgresql"));
        assertThat(span.getTag("db.statement.type"), Is.is("ROLLBACK"));
        // The ROLLBACK statement type pairs with QueryOperationType.ROLLBACK, matched by its enum
        // name.
        assertThat(span.getTag("operation.type"), Is.is(QueryOperationType.ROLLBACK.name()));
        connection.close();
    }
}
