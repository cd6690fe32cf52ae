/*
 * Runs connection tests without blocking the Swing event thread. The two server tests go to the
 * remote servers' testConnection with a callback. The local test runs through supplyAsync. Each
 * result text is shown in an info box scheduled back on the event thread, and the local result is
 * also returned through its Future.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.control.Control;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.ui.Message;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tests the connection to a server or to the local database off the event thread and shows the
 * result in a message box.
 */
class ConnectionTest {

    private static final Logger LOG = LogManager.getLogger(ConnectionTest.class);

    private final JFrame parent;
    private final Control control;

    ConnectionTest(JFrame parent, Control control) {
        this.parent = parent;
        this.control = control;
    }

    Future<String> testPse() {
        return control.getRemoteServers().testConnection(EndpointPart.PSE, r -> show(Message.get("creds_btn_test_pse"), r));
    }

    Future<String> testCdcp() {
        return control.getRemoteServers().testConnection(EndpointPart.CDCP, r -> show(Message.get("creds_btn_test_cdcp"), r));
    }

    Future<String> testLocalDb() {
        // supplyAsync without an executor runs on the common fork-join pool. The box is scheduled
        // before the future completes with the same text.
        return CompletableFuture.supplyAsync(() -> {
            String result = testLocalDb(control.getConnectionProvider());
            show(Message.get("creds_btn_test_local"), result);
            return result;
        });
    }

    /** Opens a connection and checks it; an SQL state of class 28 is a refused login. */
    static String testLocalDb(ConnectionProvider provider) {
        Connection con = null;
        try {
            con = provider.openConnection();
            // A connection that opens but that the provider reports as invalid gives the error
            // text and not the success text.
            return provider.checkConnectionInvalid(con)
                    ? Message.getWith("comm_test_error", "invalid connection")
                    : Message.get("comm_test_success");
        }
        catch (SQLException e) {
            LOG.error("Local database test failed: " + e.getMessage());
            // SQL state class 28 means invalid authorization, so for example state 28000 gives the
            // bad-login text. A null state or any other class falls through to the general error
            // carrying the driver's message.
            if (e.getSQLState() != null && e.getSQLState().startsWith("28"))
                return Message.get("comm_test_bad_login");
            return Message.getWith("comm_test_error", e.getMessage());
        }
        finally {
            // This runs on every path, including when openConnection threw and con is still null.
            provider.closeConnection(con);
        }
    }

    private void show(String caption, String result) {
        // Callbacks and the async task run off the event thread, so the box is built and shown
        // through invokeLater.
        SwingUtilities.invokeLater(() -> new MessageBox(MessageBox.Type.INFO, caption, result).show(parent));
    }
}
