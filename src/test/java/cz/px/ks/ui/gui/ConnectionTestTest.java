/*
 * Checks that saved credentials load back through Credentials, and that the remote and
 * local-database connection tests return the success, bad-login and error messages. The shared
 * setup runs once for the class. It builds a working config and a second one whose service and
 * database URLs point at port 1 on localhost. It also starts the stub server on 8088, which the
 * remote tests call.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.TestEnv;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.Message;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Settings > Passwords and the connection tests: success, bad login and error.
 */
class ConnectionTestTest {

    static Config config;
    static Config unreachable;

    @BeforeAll
    static void environment() throws Exception {
        config = TestEnv.config();
        // Both URLs in this config use port 1, so each error case fails on connecting rather than
        // getting a login reply.
        unreachable = TestEnv.config("config-closed.ini", "pse_url", "http://localhost:1/pse-ws",
                "localdb_url", "jdbc:postgresql://localhost:1/ks");
        TestEnv.startStub(8088);
    }

    @Test
    void savedCredentialsAreLoadedAgain() {
        TestEnv.credentials("trader", "secret2");
        Credentials loaded = new Credentials();
        assertTrue(loaded.load());
        assertEquals("trader", loaded.pse().username());
        assertEquals("secret2", loaded.cdcp().password());
        assertEquals("ks", loaded.local().password());
    }

    @Test
    void serverTests() throws Exception {
        // Only the password differs between the success and bad-login cases, so the two messages
        // come from how the login is answered, not from the endpoint part chosen.
        assertEquals(Message.get("comm_test_success"),
                new Remote(config, TestEnv.credentials("ksuser", "secret1")).testConnection(EndpointPart.CDCP, null).get());
        assertEquals(Message.get("comm_test_bad_login"),
                new Remote(config, TestEnv.credentials("ksuser", "bad")).testConnection(EndpointPart.PSE, null).get());
        String error = new Remote(unreachable, TestEnv.credentials("ksuser", "secret1")).testConnection(EndpointPart.PSE, null).get();
        // The error message includes the failure detail, so only its start, built with an empty
        // detail, is compared; the full text is the assertion message.
        assertTrue(error.startsWith(Message.getWith("comm_test_error", "")), error);
    }

    @Test
    void localDatabaseTests() {
        assertEquals(Message.get("comm_test_success"),
                ConnectionTest.testLocalDb(new ConnectionProvider(config, TestEnv.credentials("ksuser", "secret1"))));
        Credentials wrong = new Credentials();
        wrong.load();
        // The loaded credentials are overwritten with update so that the connection provider is
        // handed a wrong login while the database stays reachable.
        wrong.update("ks", "bad", "", "", "", "");
        assertEquals(Message.get("comm_test_bad_login"), ConnectionTest.testLocalDb(new ConnectionProvider(config, wrong)));
        // This is the same provider call with the port-1 database URL, which should give the error
        // message instead of bad-login.
        String error = ConnectionTest.testLocalDb(new ConnectionProvider(unreachable, TestEnv.credentials("ksuser", "secret1")));
        assertTrue(error.startsWith(Message.getWith("comm_test_error", "")), error);
    }
}
