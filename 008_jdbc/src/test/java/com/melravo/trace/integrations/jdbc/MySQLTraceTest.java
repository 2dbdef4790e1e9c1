/*
 * Runs the JDBC tracing checks against a MySQL 5.6 container. The container starts once per class,
 * and the hook pair around each test creates and then drops the users table. Each test opens a
 * connection through getConnectionUrl, makes one call between two System.currentTimeMillis
 * readings, and then reads the recorder taken from TraceSupport.getTracer(). The checks cover the
 * span's domain, class and operation names, whether its start, finish and duration fit inside the
 * measured window, and its db.* and operation.type tags. A Statement SELECT, a PreparedStatement
 * SELECT, commit and rollback each get one test.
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
import org.testcontainers.containers.MySQLContainer;

import static org.junit.Assert.assertThat;

/**
 * Integration test for JDBC tracing against a real MySQL container. Connections go through the
 * "jdbc:melravo:" URL prefix, and each test expects exactly one span, so every traced call
 * inside the timed block must be the only one made.
 */
public class MySQLTraceTest extends BaseTraceTest {

    /**
     * The table's only column is an AUTO_INCREMENT id, and no test inserts rows. The lookups of id
     * 1234 therefore return nothing, and the tests check only the span, never a result set.
     */
    protected static final String CREATE_USERS_TABLE_SQL_SCRIPT =
            "CREATE TABLE users (\n"
                + "    id int NOT NULL AUTO_INCREMENT,\n"
                + "    PRIMARY KEY (id)\n"
                + ");";

    protected static final String DROP_USERS_TABLE_SQL_SCRIPT = "DROP TABLE users";

    /**
     * Shared by every test and read by getConnectionUrl for credentials, mapped port and database
     * name, so it is usable only between beforeAll and afterAll.
     */
    protected static MySQLContainer mySQL;

    @BeforeClass
    public static void beforeAll() {
        // The image tag pins the server to MySQL 5.6 for every test in the class.
        mySQL = new MySQLContainer("mysql:5.6");
        mySQL.start();
    }

    @AfterClass
    public static void afterAll() {
        mySQL.close();
    }

    /**
     * Kept apart from getConnectionUrl so the scheme can be overridden on its own; "melravo:" sits
     * between "jdbc:" and the vendor name.
     */
    protected String getConnectionPrefix() {
        return "jdbc:melravo:mysql://";
    }

    protected String getConnectionUrl() {
        return getConnectionPrefix()
                + mySQL.getUsername()
                + ":"
                + mySQL.getPassword()
                + "@localhost:"
                + mySQL.getMappedPort(MySQLContainer.MYSQL_PORT)
                + "/"
                + mySQL.getDatabaseName();
    }

    @Override
    protected void beforeSetUp() throws Exception {
        // The parent hook runs before the table is created. CREATE TABLE has no IF NOT EXISTS, so
        // a table left behind by a failed afterTearDown makes this fail. Any Throwable, from
        // connecting or from the update, is handed to ExceptionUtils.sneakyThrow.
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
        // Drops the table after the parent teardown, pairing with beforeSetUp so the next create
        // finds no users table.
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
        // The id is inlined, so "SELECT * FROM users WHERE id=1234" is the text that actually
        // runs.
        String queryActual = queryTemplate.replace("?", String.valueOf(userId));

        MelravoTracer tracer = TraceSupport.getTracer();
        MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        String connectionUrl = getConnectionUrl();
        // The connection is opened before start is read, so connecting time falls outside the
        // window the span timestamps are checked against.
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
        assertThat(span.getClassName(), Is.is("MYSQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        // A worked case for these window checks: with start 1000 and finish 1012, the span must
        // begin at or after 1000, end at or before 1012 and last at most 12.
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("mysql"));
        // Expects the template with "?", not queryActual, even though the literal 1234 was what
        // executed.
        assertThat(span.getTag("db.statement"), Is.is(queryTemplate));
        assertThat(span.getTag("db.statement.type"), Is.is("SELECT"));
        // A SELECT is expected to map to READ, compared by enum name rather than by a literal
        // string.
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
            // Only the template reaches prepareStatement, with 1234 bound as parameter 1, and
            // db.statement is again expected to equal that template.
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
        assertThat(span.getClassName(), Is.is("MYSQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("mysql"));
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
        // Set before start is read, so only commit falls inside the timed window. The JDBC
        // Connection.commit contract allows an SQLException while auto-commit is on.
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
        assertThat(span.getClassName(), Is.is("MYSQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("mysql"));
        // There is no db.statement check because commit runs no SQL text; the statement type
        // "COMMIT" identifies the call instead.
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
        // As in commitShouldBeTraced, auto-commit is turned off outside the window, since rollback
        // may also throw in auto-commit mode.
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
        assertThat(span.getClassName(), Is.is("MYSQL"));
        assertThat(span.getOperationName(), Is.is("test"));
        assertThat(span.getStartTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        assertThat(span.getFinishTimestamp(), Matchers.greaterThan(0L));
        assertThat(span.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        assertThat(span.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        assertThat(span.getTag("db.instance"), Is.is("test"));
        assertThat(span.getTag("db.type"), Is.is("mysql"));
        assertThat(span.getTag("db.statement.type"), Is.is("ROLLBACK"));
        // The ROLLBACK statement type pairs with QueryOperationType.ROLLBACK, matched by its enum
        // name.
        assertThat(span.getTag("operation.type"), Is.is(QueryOperationType.ROLLBACK.name()));
        connection.close();
    }
}
