/*
 * Connects KS to the local database. start opens the shared connection, reads table metadata, runs
 * the configured init statement, checks STAV_KS for another running KS and records the highest
 * DR_OUT cisprik. setDefinition has to follow before readRequests, because it creates the
 * Transformer and ResponseWriter that readRequests uses. readRequests polls DR_IN for rows past
 * the recorded cisprik and turns each row into either a request or an immediate error response.
 * feedConsumer writes feed answers into DR_IT on a connection of its own. An SQLException on the
 * shared connection closes it, so the next call opens a new one.
 */
package cz.px.ks.local;

import cz.px.ks.config.Config;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxFeed;
import cz.px.ks.model.PxFeedRecord;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The local database side of KS: reads requests from DR_IN, writes responses and feed records,
 * and keeps the STAV_KS rows.
 */
public class Local {

    private static final Logger LOG = LogManager.getLogger(Local.class);

    /**
     * setStatus writes one STAV_KS row for KS under each of these names.
     */
    private static final String[] INTERFACES = {"PSE", "CDCP"};

    private final Config config;
    private final ConnectionProvider connectionProvider;
    private Meta meta;
    private Connection connection;
    /**
     * Highest cisprik already handled. It starts at DR_OUT's maximum and advances with each DR_IN
     * row read, so a row already read is not selected again.
     */
    private long lastCisprik;
    private ApiDefinition definition;
    private Transformer transformer;
    private ResponseWriter responseWriter;

    public Local(Config config, ConnectionProvider connectionProvider) {
        this.config = config;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Reads the metadata, runs localdb_init_db and remembers the last cisprik in DR_OUT.
     *
     * @return false when another KS is running on the database
     */
    public boolean start() throws Exception {
        // Closing first releases any connection left from an earlier start before a new one is
        // opened.
        close();
        meta = new Meta();
        connection = connectionProvider.openConnection();
        meta.read(connection);
        String init = config.dbInit();
        // An empty init setting skips the statement.
        if (!init.isEmpty()) {
            try (Statement s = connection.createStatement()) {
                s.execute(init);
            }
        }
        // The check runs after the init statement. A result of 1 means another KS is active; start
        // then returns false and leaves the connection open.
        if (meta.stavKS.alreadyRunning(connection) == 1)
            return false;
        // Reading resumes after this value, so DR_IN rows already answered in DR_OUT are skipped
        // after a restart.
        lastCisprik = meta.drOut.maxCisprik(connection);
        return true;
    }

    /** Takes the API definition: download tables, Transformer and ResponseWriter. */
    public void setDefinition(ApiDefinition definition) throws SQLException {
        this.definition = definition;
        // Set before the download tables are read.
        DlTable.setAllowNulls(config.allowNulls());
        meta.dlTables.read(connection, definition);
        transformer = new Transformer(definition, config);
        responseWriter = new ResponseWriter(connectionProvider, meta, transformer, definition);
        responseWriter.start();
    }

    /**
     * New DR_IN rows as requests to send; a row that cannot be sent gets its error response.
     */
    public List<PxRequest> readRequests() throws SQLException {
        List<PxRequest> requests = new ArrayList<>();
        try (PreparedStatement s = ensureConnection().prepareStatement(meta.drIn.selectSql())) {
            s.setQueryTimeout(config.drinTimeoutSeconds());
            // Only rows with a greater cisprik are selected, in ascending order, so after the loop
            // lastCisprik holds the highest one seen.
            s.setLong(1, lastCisprik);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    // Advanced before the row is transformed, so a row whose transformation fails
                    // is still passed over on the next read.
                    lastCisprik = rs.getLong(1);
                    Transformation t = transformer.fromDatabase(lastCisprik, rs.getLong(2), rs.getString(3));
                    // A non-null result code means the row cannot be sent. Its error response goes
                    // straight to the ResponseWriter and the row is left out of the returned list.
                    if (t.nako != null)
                        putResponse(new PxResponse(new PxErrorHeader(t.nako), t.request));
                    else
                        requests.add(t.request);
                }
            }
        }
        catch (SQLException e) {
            // Dropping the connection makes ensureConnection open a new one on the next call; the
            // exception still reaches the caller.
            close();
            throw e;
        }
        return requests;
    }

    public void putResponse(PxResponse response) {
        responseWriter.put(response);
    }

    /** Writes stav ('a' running, 'n' stopped) into the STAV_KS rows of KS. */
    public void setStatus(String stav) throws SQLException {
        try {
            Connection con = ensureConnection();
            // Update comes first and an insert follows only when no row matched, so each interface
            // ends with a KS row whether or not one existed before.
            for (String rozhr : INTERFACES) {
                try (PreparedStatement s = meta.stavKS.prepareUpdate(con)) {
                    meta.stavKS.setParams("KS", rozhr, stav, s);
                    // A positive count means the row existed and was updated. Otherwise this
                    // statement closes and an insert follows.
                    if (s.executeUpdate() > 0)
                        continue;
                }
                try (PreparedStatement s = meta.stavKS.prepareInsert(con)) {
                    meta.stavKS.setParams("KS", rozhr, stav, s);
                    s.executeUpdate();
                }
            }
        }
        catch (SQLException e) {
            close();
            throw e;
        }
    }

    /** Closes the connection used for DR_IN and STAV_KS. */
    public void close() {
        // Setting the field to null makes ensureConnection open a fresh connection on its next
        // call.
        connectionProvider.closeConnection(connection);
        connection = null;
    }

    /**
     * Reopens the shared connection on demand after close or after a failure.
     */
    private Connection ensureConnection() throws SQLException {
        if (connection == null)
            connection = connectionProvider.openConnection();
        return connection;
    }

    /** Consumer that writes every record of a feed into DR_IT, one commit per feed answer. */
    public FeedConsumer feedConsumer(FeedID feedID) {
        return new FeedConsumer() {
            // Each consumer keeps a connection separate from the shared one, with auto-commit
            // turned off so that each feed answer is written as one transaction.
            private Connection con;

            @Override
            public boolean put(PxFeed feed) {
                try {
                    if (con == null) {
                        con = connectionProvider.openConnection();
                        con.setAutoCommit(false);
                    }
                    try (PreparedStatement s = meta.drIt.prepare(con)) {
                        for (PxRecord r : feed) {
                            // Records of a feed have to be PxFeedRecord instances, because
                            // serviceCode, cisprik and porcis are read from them.
                            PxFeedRecord record = (PxFeedRecord) r;
                            // A service code the definition does not know still gets a DR_IT row,
                            // with an empty data string.
                            String data = definition.get(record.serviceCode)
                                    .map(d -> transformer.toSingleDbRecord(d, record)).orElse("");
                            meta.drIt.setParams(record.cisprik.value(), record.porcis,
                                    record.serviceCode.toInt(), data, s);
                            s.executeUpdate();
                        }
                    }
                    // The commit happens only after every record of the answer has been inserted,
                    // so a failure partway leaves that answer's rows uncommitted.
                    con.commit();
                    return true;
                }
                catch (SQLException e) {
                    // The connection is closed before false is returned to stop the feed. A later
                    // put would open a new connection.
                    LOG.error("Cannot write feed " + feedID + " to DR_IT table, stopping the feed: " + e.getMessage());
                    terminate();
                    return false;
                }
            }

            @Override
            public void terminate() {
                connectionProvider.closeConnection(con);
                con = null;
            }
        };
    }
}
