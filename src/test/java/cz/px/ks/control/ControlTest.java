/*
 * Drives Control through its commands against the database and the stub server. Each test gets a
 * fresh connection to an emptied database, and any Ks a test creates is terminated afterwards. The
 * tests cover a start that answers DR_IN requests into DR_OUT and DR_IT and a stop that marks the
 * state rows, a refused login, a start blocked by an active KS row, a stop with many requests
 * queued, and the endpoint's re-login, once against the stub and once against a scripted Dispatch.
 */
package cz.px.ks.control;

import cz.px.ks.TestEnv;
import cz.px.ks.config.Config;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.remote.auth.UsernamePasswordAuthenticator;
import cz.px.ks.remote.postgres.PgEndpoint;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.Message;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The System menu's jobs against the database and the stand-in server.
 */
class ControlTest {

    /**
     * Order data template of five quoted fixed-width values, where %s fills the second; the SQL
     * literal doubles each quote. FeedTest reuses it.
     */
    static final String ORDER = "'''CEZ         '',''%s'',''        10'',''      123.50'',''                    '''";

    static Config config;
    Connection db;
    /**
     * Set only by tests that start KS; JUnit makes a new instance per test, so close terminates
     * only that test's KS.
     */
    TestEnv.Ks ks;

    @BeforeAll
    static void environment() throws Exception {
        config = TestEnv.config();
        TestEnv.startStub(8088);
    }

    @BeforeEach
    void cleanDatabase() throws Exception {
        db = TestEnv.db(config);
        TestEnv.clean(db);
    }

    @AfterEach
    void close() throws Exception {
        if (ks != null)
            ks.terminate();
        db.close();
    }

    /**
     * Collects cisprik to nako for every DR_OUT row; for a duplicate cisprik the last row read
     * wins.
     */
    private Map<Long, String> nakos() throws Exception {
        Map<Long, String> m = new HashMap<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("select cisprik, nako from dr_out")) {
            while (rs.next())
                m.put(rs.getLong(1), rs.getString(2));
        }
        return m;
    }

    @Test
    void startAnswersRequestsAndStops() throws Exception {
        ks = new TestEnv.Ks(config, "ksuser", "secret1");
        ks.start();
        // A start leaves two KS rows in stav_ks with state a; the stop below turns both to n.
        assertEquals(2, TestEnv.count(db, "stav_ks where sluzba = 'KS' and stav = 'a'"));

        // Six requests, where only rows 4 and 6 are expected below to get a nako other than 0000.
        TestEnv.sql(db, "insert into dr_in values (1, 1000140397, '''  ''');"
                + "insert into dr_in values (2, 1000150101, " + String.format(ORDER, "B") + ");"
                + "insert into dr_in values (3, 1000150102, '''            ''');"
                + "insert into dr_in values (4, 1000199999, '');"
                + "insert into dr_in values (5, 1000140001, '');"
                + "insert into dr_in values (6, 1500150101, " + String.format(ORDER, "X") + ")");
        // Waits for one DR_OUT row per request; the order in which they are answered is not
        // checked.
        TestEnv.awaitCount(db, "dr_out", 6);

        // Map equality also proves that there are no extra DR_OUT rows.
        assertEquals(Map.of(1L, "0000", 2L, "0000", 3L, "0000", 4L, "9506", 5L, "0000", 6L, "0203"), nakos());
        // Download table instead of DR_IT; the start gets only its DR_OUT row.
        assertEquals(1, TestEnv.count(db, "dl_pse_fields where kodslu = 1000150101 and trim(jmeno) = 'SYMBOL'"));
        assertEquals(0, TestEnv.count(db, "dr_it where cisprik in (1, 4, 5, 6)"));
        // Simple return value: one row with the order's id.
        assertEquals(1, TestEnv.count(db, "dr_it where cisprik = 2 and porcis = 1 and data ~ '^''\\s+\\d+''$'"));
        // Multi-record answer: one row per record, the new order among them.
        assertEquals(1, TestEnv.count(db, "dr_out where cisprik = 3 and pocet = (select count(*) from dr_it"
                + " where cisprik = 3) and pocet = (select max(porcis) from dr_it where cisprik = 3)"));
        // At least one row, since other records in the answer may carry the same values.
        assertTrue(TestEnv.count(db, "dr_it where cisprik = 3 and data like '%''CEZ         '',''B''%'") >= 1);

        ks.control.putCommand(ControlCommand.STOP_KS);
        ks.await(EventSource.KS, EventAction.STOPPED);
        // After STOPPED, both KS state rows read n.
        assertEquals(2, TestEnv.count(db, "stav_ks where sluzba = 'KS' and stav = 'n'"));
    }

    @Test
    void refusedLoginLeavesKsStopped() throws Exception {
        // The stub refuses this password, so START_KS ends in a STOPPED event with the
        // ks_login_failed text for PSE, and no state row becomes active.
        ks = new TestEnv.Ks(config, "ksuser", "wrong");
        ks.control.putCommand(ControlCommand.START_KS);
        assertEquals(Message.getWith("ks_login_failed", "PSE"), ks.await(EventSource.KS, EventAction.STOPPED));
        assertEquals(0, TestEnv.count(db, "stav_ks where stav = 'a'"));
    }

    @Test
    void anotherRunningKsRefusesTheStart() throws Exception {
        // An active KS row for PSE with a current timestamp makes the start end in STOPPED with
        // ks_already_running.
        TestEnv.sql(db, "insert into stav_ks values ('KS', 'PSE', 'a', now())");
        ks = new TestEnv.Ks(config, "ksuser", "secret1");
        ks.control.putCommand(ControlCommand.START_KS);
        assertEquals(Message.get("ks_already_running"), ks.await(EventSource.KS, EventAction.STOPPED));
    }

    @Test
    void stopAnswersQueuedRequestsWithCommEnded() throws Exception {
        ks = new TestEnv.Ks(config, "ksuser", "secret1");
        ks.start();
        // 300 requests in one insert through generate_series, so that the stop can arrive while
        // requests remain unanswered.
        TestEnv.sql(db, "insert into dr_in select g, 1000140396, '' from generate_series(1, 300) g");
        TestEnv.awaitCount(db, "dr_out", 1);
        ks.control.putCommand(ControlCommand.STOP_KS);
        ks.await(EventSource.KS, EventAction.STOPPED);

        // Every one of the 300 requests still gets a DR_OUT row after STOPPED, each either 0000 or
        // 9505, with at least one 9505.
        TestEnv.awaitCount(db, "dr_out", 300);
        assertTrue(TestEnv.count(db, "dr_out where nako = '9505'") > 0);
        assertEquals(300, TestEnv.count(db, "dr_out where nako in ('0000', '9505')"));
    }

    @Test
    void apiDefinitionIsLoadedAfterReLogin() throws Exception {
        // Uses the endpoint directly, without Control: init with an authenticator over the PSE
        // credentials and the server settings from config, then a real login against the stub.
        PgEndpoint pse = new PgEndpoint("http://ws.exchange.example/pse-ws", "PSE", EndpointPart.PSE);
        pse.init(new UsernamePasswordAuthenticator(pse, TestEnv.credentials("ksuser", "secret1").pse()),
                config.serverPse(), config);
        assertTrue(pse.login());
        // The server forgets the session, so the first definition request is answered 9001.
        pse.getAuthenticator().logout();
        // Passing shows that getApiDefinition got past the 9001 answer and returned a definition
        // that includes service 1000150101.
        assertTrue(pse.getApiDefinition().containsKey(new ServiceCode(1000150101L)));
    }

    @Test
    void reLoginWithAnUnexpectedAnswerFails() {
        PgEndpoint pse = new PgEndpoint("http://ws.exchange.example/pse-ws", "PSE", EndpointPart.PSE);
        Authenticator auth = new UsernamePasswordAuthenticator(pse, TestEnv.credentials("ksuser", "secret1").pse());
        // Scripted answers: the first call gets a login response with session S1, the second a
        // fault; a third call would throw NoSuchElementException from remove.
        Queue<String> answers = new ArrayDeque<>(List.of("<loginResponse><return>S1</return></loginResponse>", "<fault/>"));
        // A dynamic proxy implements Dispatch; every method call, whatever it is, returns the next
        // scripted answer as a StreamSource.
        auth.setAuthDispatch((Dispatch<Source>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Dispatch.class}, (p, m, a) -> new StreamSource(new StringReader(answers.remove()))));
        assertTrue(auth.login());
        // The second login receives the fault and returns false.
        assertFalse(auth.login());
        // With no session left after the failed login, injectSessionID returns an empty string for
        // this input.
        assertEquals("", auth.injectSessionID("$S$", "$S$"));
    }
}
