/*
 * Runs PasswordChange against a second stub server on port 8089, through a config copy whose
 * pse_url and cdcp_url point at it, and waits for each change to finish. One test changes a
 * password and then changes it back, checking the stored and the in-memory credentials; the other
 * gives a wrong old password and expects only the bad-login message, with the password unchanged.
 */
package cz.px.ks.ui;

import cz.px.ks.TestEnv;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Password change against a fresh stand-in server, whose general feed starts empty.
 */
class PasswordChangeTest {

    static Config config;

    @BeforeAll
    static void environment() throws Exception {
        // Loads the base config first so that conf/config.ini is in place before config() rewrites
        // it into config-8089.ini.
        TestEnv.config();
        config = TestEnv.config("config-8089.ini", "pse_url", "http://localhost:8089/pse-ws",
                "cdcp_url", "http://localhost:8089/cdcp-ws");
        TestEnv.startStub(8089);
    }

    /** Runs one change and returns its messages, the last one being the outcome. */
    static List<String> change(Credentials credentials, String profile, String oldPwd, String newPwd) throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The subclass collects the non-null message texts and wakes the waiting test thread on a
        // message marked done; it is synchronized on the same object the caller waits on.
        PasswordChange change = new PasswordChange(credentials, config) {
            @Override
            protected synchronized void message(String text, boolean done) {
                if (text != null)
                    messages.add(text);
                if (done)
                    notifyAll();
            }
        };
        // The lock is held from before changePassword until wait, so a done message from another
        // thread blocks on the lock and cannot notify before wait begins; wait returns after
        // notify or after 30 seconds without failing.
        synchronized (change) {
            assertTrue(change.changePassword(profile, oldPwd, newPwd));
            change.wait(30_000);
        }
        return messages;
    }

    @Test
    void changeStoresTheNewPasswordWhichThenLogsIn() throws Exception {
        Credentials credentials = TestEnv.credentials("trader", "secret2");
        // The second change restores the original password on the server as well as in
        // credentials.
        List<String> messages = change(credentials, "trader", "secret2", "newpw1");
        assertEquals(Message.get("pwdchg_msg_success"), messages.get(messages.size() - 1));
        Credentials saved = new Credentials();
        saved.load();
        // A freshly loaded Credentials shows that the new password was stored, not only changed in
        // memory.
        assertEquals("newpw1", saved.cdcp().password());

        messages = change(credentials, "trader", "newpw1", "secret2");
        assertEquals(Message.get("pwdchg_msg_success"), messages.get(messages.size() - 1));
        assertEquals("secret2", credentials.cdcp().password());
    }

    @Test
    void wrongOldPasswordIsABadLogin() throws Exception {
        Credentials credentials = TestEnv.credentials("ksuser", "secret1");
        // The bad-login message is the only one, so nothing else was reported before it.
        assertEquals(List.of(Message.get("pwdchg_msg_badlogin")), change(credentials, "ksuser", "wrong", "newpw1"));
        assertEquals("secret1", credentials.cdcp().password());
    }
}
