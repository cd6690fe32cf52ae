/*
 * Writes PxResponse results to the local database on a background thread. put adds responses to a
 * priority queue; the writer loop takes them one by one, opens or reopens the connection with a
 * one-second retry, and calls writeData. writeData fills either the service's download table or
 * DR_IT rows, then always writes a DR_OUT row whose result code is replaced by a database error
 * code when a write failed. Autocommit is switched off, so every step commits or rolls back
 * explicitly. The connection and both DR statements live in fields, so they survive a thread
 * restart by the uncaught exception handler.
 */
package cz.px.ks.local;

import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ResponseWriter {

    private static final Logger LOG = LogManager.getLogger(ResponseWriter.class);

    private final ConnectionProvider connectionProvider;
    private final Meta meta;
    private final Transformer transformer;
    private final ApiDefinition definition;
    /**
     * The queue is unbounded (1000 is only the initial capacity), so put never blocks; take order
     * follows PxResponse's natural ordering.
     */
    private PriorityBlockingQueue<PxResponse> responses = new PriorityBlockingQueue<>(1000);
    private Thread executionThread;
    private Connection connection;
    private PreparedStatement statementDrOut;
    private PreparedStatement statementDrIt;
    private final Runnable writerLoop;

    ResponseWriter(ConnectionProvider connectionProvider, Meta meta, Transformer transformer, ApiDefinition definition) {
        this.connectionProvider = connectionProvider;
        this.meta = meta;
        this.transformer = transformer;
        this.definition = definition;
        writerLoop = () -> {
            // Logs a connection failure once per outage; it is cleared after the next successful
            // open.
            boolean errorReported = false;
            for(;;) {
                PxResponse response = getNextResponse();
                if (response == null)
                    break; // null means, that response writer was stopped
                if (response.request == null)
                    continue; // cannot do anything => cannot happen
                // Retries the same response until it is written, so a database outage holds up the
                // whole queue.
                for (;;) {
                    try {
                        ensureConnection();
                    }
                    catch (SQLException e) {
                        if (!errorReported) {
                            LOG.error("Cannot open database connection for Response Writer: " + e.getMessage());
                            errorReported = true;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException _e) {
                            // Interruption during the wait abandons this response unwritten; the
                            // interrupt flag is cleared by sleep, so the outer loop blocks on the
                            // next take.
                            break;
                        }
                        continue;
                    }
                    errorReported = false;
                    // A freshly opened connection is also checked; an invalid one is dropped and
                    // reopened without the one-second wait.
                    if (connectionProvider.checkConnectionInvalid(connection))
                        connection = null; // next iteration will reconnect
                    else {
                        writeData(response);
                        break;
                    }
                }
            }
        };
    }


    void put(PxResponse response) {
        responses.put(response);
    }

    /**
     * Allowed once per thread; the handler clears executionThread and starts a new thread on the
     * same loop, and the response being processed when the exception occurred is lost.
     */
    void start() {
        if (executionThread != null)
           throw new IllegalStateException("Execution thread already started");

        executionThread = new Thread(writerLoop);
        executionThread.setName("Response Writer");
        executionThread.setUncaughtExceptionHandler((t, e) -> {
            LOG.error("!!! Uncaught exception in thread " + t.getName() + ", RESTARTING", e);
            executionThread = null; // a must! => otherwise throws exception at start
            start();
        });
        executionThread.start();
    }

    /**
     * An interrupt while waiting returns null, which ends the writer loop.
     */
    private PxResponse getNextResponse() {
        try {
            return responses.take();
        }
        catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Both DR statements are prepared on every new connection, so they always belong to the
     * current connection; if any step fails, the connection is closed and cleared so the next call
     * starts over.
     */
    private void ensureConnection() throws SQLException {
        if (connection == null) {
            try {
                connection = connectionProvider.openConnection();
                connection.setAutoCommit(false);
                statementDrIt = meta.drIt.prepare(connection);
                statementDrOut = meta.drOut.prepare(connection);
            }
            catch (SQLException e) {
                connectionProvider.closeConnection(connection);
                connection = null; // next iteration will reconnect
                throw e;
            }
        }
    }

    private void writeData(PxResponse response) {
        String nako = null;

        // An unknown service code leaves service null, which skips both write paths and produces
        // only the DR_OUT row.
        ServiceDefinition service = definition.get(response.request.serviceCode).orElse(null);
        DlTable dlTable = service != null ? meta.dlTables.table(service.serviceCode()) : null;

        if (dlTable != null) {
            // The delete is committed on its own before the inserts, so a failed insert rolls back
            // to an empty table, not to the previous contents.
            boolean deleteCompleted = false;
            try {
                dlTable.deleteTable(connection);
                connection.commit();
                deleteCompleted = true;
            }
            catch (SQLException e) {
                LOG.error("Cannot delete " + dlTable.tableName + " table: " + e.getMessage());
                nako = Nako.DB_DELETE_ERROR.code;
                rollback("table delete");
            }
            // Inserts run only after a committed delete; a failed delete skips them and reports
            // DB_DELETE_ERROR.
            if (deleteCompleted) {
                try (PreparedStatement statement = dlTable.prepare(connection)) {
                    for (PxRecord r : response) {
                        dlTable.setParams(r, statement, service);
                        statement.executeUpdate();
                    }
                    connection.commit();
                }
                catch (SQLException e) {
                    LOG.error("Cannot write to " + dlTable.tableName + " table: " + e.getMessage());
                    nako = Nako.DB_WRITE_ERROR.code;
                    rollback("write to " + dlTable.tableName + " table");
                }
            }
        }
        else if (service != null && response.header.count() > 0 && !response.request.serviceCode.isFeedControl() && !response.request.isFakeStart()) {
            try {
                // Rows are numbered from 1 in record order; three records get porcis 1, 2 and 3.
                int porcis = 1;
                for(PxRecord r : response) {
                    String data = transformer.toSingleDbRecord(service, r);
                    if (Trace.databaseWrite)
                        Trace.LOG.trace(String.format("Write to DB: %d:%d \"%s\"",
                            response.request.serviceCode.toInt(),
                            response.request.cisprik.value(), data));
                    meta.drIt.setParams(response.request.cisprik.value(),
                        porcis++,
                        response.request.serviceCode.toInt(),
                        data,
                        statementDrIt);
                    statementDrIt.executeUpdate();
                }
                // One commit for all rows, so a failure on any row rolls back every DR_IT row of
                // this response.
                connection.commit();
            }
            catch (SQLException e) {
                LOG.error("Cannot write to DR_IT table: " + e.getMessage());
                nako = Nako.DB_WRITE_ERROR.code;
                rollback("write to DR_IT table");
            }
        }

        // Runs for every response, including unknown services and failed writes, so each request
        // gets a result row.
        writeDrOut(response, nako);
    }

    /**
     * If the rollback itself fails, the connection is replaced at once so that the DR_OUT write
     * that follows has fresh statements; a failed reopen is only logged.
     */
    private void rollback(String msg) {
        try {
            connection.rollback();
        }
        catch (SQLException e) {
            LOG.error("Rollback after " + msg + " failed: " + e.getMessage());
            connectionProvider.closeConnection(connection);
            connection = null; // next iteration will reconnect
            try {
                ensureConnection();
            }
            catch (SQLException e2) {
                LOG.error("Cannot create new connection after failed rollback: " + e2.getMessage());
            }
        }
    }

    private void writeDrOut(PxResponse response, String writeErrorNako) {
        // A database write error code takes precedence over the code reported in the response
        // header.
        String nako = writeErrorNako != null ? writeErrorNako : response.header.nako();

        try {
            meta.drOut.setParams(nako, response, statementDrOut);
            statementDrOut.executeUpdate();
            connection.commit();
        }
        catch (SQLException e) {
            LOG.error("Cannot write to DR_OUT table: " + e.getMessage());
            rollback("write to DR_OUT table");
        }
    }
}
