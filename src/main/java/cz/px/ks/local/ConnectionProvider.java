/*
 * Opens JDBC connections to the local database from the configured driver, URL and local
 * credentials, optionally running an init statement on each. Existing connections are tested
 * either with JDBC isValid or a configured check statement. Close errors are only logged at debug
 * level.
 */
package cz.px.ks.local;

import cz.px.ks.config.AuthHandler;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens and checks connections to the local database, as configured.
 */
public class ConnectionProvider {

    private static final Logger LOG = LogManager.getLogger(ConnectionProvider.class);

    private final Config config;
    private final Credentials credentials;

    public ConnectionProvider(Config config, Credentials credentials) {
        this.config = config;
        this.credentials = credentials;
    }

    /** Opens a connection and runs localdb_init_connection on it when set. */
    public Connection openConnection() throws SQLException {
        try {
            // An empty driver name skips explicit loading and leaves driver lookup to
            // DriverManager.
            if (!config.dbDriver().isEmpty())
                Class.forName(config.dbDriver());
            AuthHandler auth = credentials.local();
            Connection con = DriverManager.getConnection(config.dbUrl(), auth.username(), auth.password());
            String init = config.connectionInit();
            // An empty init setting skips this step; otherwise the statement runs once per new
            // connection.
            if (!init.isEmpty()) {
                try (Statement s = con.createStatement()) {
                    s.execute(init);
                }
            }
            return con;
        }
        catch (ClassNotFoundException | MissingConfig e) {
            throw new SQLException("Cannot connect to local database: " + e.getMessage(), e);
        }
    }

    public void closeConnection(Connection con) {
        if (con == null)
            return;
        try {
            con.close();
        }
        catch (SQLException e) {
            LOG.debug("Cannot close connection: " + e.getMessage());
        }
    }

    /** True when the connection no longer works, checked by localdb_connection_check when set. */
    public boolean checkConnectionInvalid(Connection con) {
        try {
            String check = config.connectionCheck();
            if (check.isEmpty())
                return !con.isValid(10);
            try (Statement s = con.createStatement()) {
                s.execute(check);
            }
            // The check passes when its statement runs without SQLException; its result is
            // ignored.
            return false;
        }
        catch (SQLException e) {
            LOG.warn("Local database connection is invalid: " + e.getMessage());
            // A failing check is logged at warn and reported as invalid instead of thrown.
            return true;
        }
    }
}
