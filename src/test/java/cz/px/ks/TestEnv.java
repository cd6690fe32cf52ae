/*
 * Shared setup for the integration tests, typically used in this order: config copies the conf
 * files into the working directory and loads them, startStub launches the stub server as a
 * separate java process, db opens a connection that clean empties, and Ks runs a Control loop on
 * its own thread as the registered front end until terminate. The database helpers run SQL and
 * count rows. Every wait polls every 100 ms for up to 300 rounds, about 30 seconds.
 */
package cz.px.ks;

import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.Global;
import cz.px.ks.control.Control;
import cz.px.ks.control.ControlCommand;
import cz.px.ks.local.ConnectionProvider;
import cz.px.ks.remote.Remote;
import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test environment: conf/ in the working directory, the stand-in server, the database and a
 * running KS as Main joins it.
 */
public final class TestEnv {

    /**
     * When the working directory is named target, the project root is its parent; otherwise the
     * working directory is the root.
     */
    public static final Path ROOT = Path.of(System.getProperty("user.dir")).getFileName().toString().equals("target")
            ? Path.of("..") : Path.of(".");

    /** Copies the project's configuration next to the tests and loads it. */
    public static Config config() throws Exception {
        Files.createDirectories(Path.of("conf"));
        // Copies only when the root is elsewhere; at the root, conf/ already holds these files.
        if (!ROOT.equals(Path.of("."))) {
            for (String f : new String[] {"config.ini", "tablemap.ini"})
                Files.copy(ROOT.resolve("conf").resolve(f), Path.of("conf", f), StandardCopyOption.REPLACE_EXISTING);
        }
        Config config = new Config();
        config.load();
        return config;
    }

    /** The configuration with the given keys replaced, written to conf/NAME and loaded. */
    public static Config config(String name, String... keyValues) throws Exception {
        String text = Files.readString(Path.of("conf", "config.ini"));
        // keyValues alternates key and value. Each key replaces every whole line that starts with
        // KEY= in multiline mode. Example: the pair pse_url and X turns pse_url=old into
        // pse_url=X; a key without a matching line leaves the text unchanged.
        for (int i = 0; i < keyValues.length; i += 2)
            text = text.replaceAll("(?m)^" + keyValues[i] + "=.*$", keyValues[i] + "=" + keyValues[i + 1]);
        Files.writeString(Path.of("conf", name), text);
        Config config = new Config("conf/" + name);
        config.load();
        return config;
    }

    /** Starts the stand-in server on the port unless one answers there. */
    public static void startStub(int port) throws Exception {
        // A port that already accepts connections, for example from an earlier test class in the
        // same JVM, is reused instead of launching another stub.
        if (answers(port))
            return;
        // Runs the single-file source stubs/KsStub.java with the java launcher from the project
        // root, writing output and errors together to stub-PORT.log in the working directory.
        Process p = new ProcessBuilder("java", "stubs/KsStub.java", Integer.toString(port))
                .directory(ROOT.toFile()).redirectErrorStream(true)
                .redirectOutput(new File("stub-" + port + ".log")).start();
        // The shutdown hook kills the stub when the test JVM exits, so a stub started here serves
        // every later test class.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Polls up to 300 times at 100 ms; if the port still doesn't answer, no error is raised
        // here and later steps fail instead.
        for (int i = 0; i < 300 && !answers(port); i++)
            Thread.sleep(100);
    }

    private static boolean answers(int port) {
        // A successful TCP connect counts as answering; the socket is closed at once.
        try (Socket s = new Socket("localhost", port)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    public static Connection db(Config config) throws Exception {
        // The database login is fixed here; only the URL comes from the config.
        return DriverManager.getConnection(config.dbUrl(), "ks", "ks");
    }

    public static void clean(Connection db) throws SQLException {
        try (Statement s = db.createStatement()) {
            // One execute with several semicolon-separated deletes, relying on the driver to
            // accept them in one string; it empties the request, answer and record tables, the KS
            // state table and both download tables, so each test starts from empty tables.
            s.execute("delete from dr_in; delete from dr_out; delete from dr_it; delete from stav_ks;"
                    + "delete from dl_pse_fields; delete from dl_cdcp_fields");
        }
    }

    public static void sql(Connection db, String sql) throws SQLException {
        try (Statement s = db.createStatement()) {
            s.execute(sql);
        }
    }

    public static long count(Connection db, String where) throws SQLException {
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("select count(*) from " + where)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Waits until the count reaches at least n. */
    public static void awaitCount(Connection db, String where, long n) throws Exception {
        // Counts again before each sleep and stops as soon as the count is at least n, so more
        // rows than n also pass.
        for (int i = 0; i < 300 && count(db, where) < n; i++)
            Thread.sleep(100);
        // Counts once more after the loop, so rows that arrived during the last sleep still count;
        // the failure message counts a third time.
        if (count(db, where) < n)
            fail("Waited in vain for " + n + " rows of " + where + ", found " + count(db, where));
    }

    public static Credentials credentials(String user, String password) {
        Credentials c = new Credentials();
        c.load();
        // Loads the stored credentials and then overwrites them through update, with the fixed ks
        // pair first and the given user and password in both later pairs.
        c.update("ks", "ks", user, password, user, password);
        return c;
    }

    /** KS as Main joins it, with a front end that records the messages. */
    public static class Ks implements FrontEnd {
        public final Control control;
        /**
         * Thread-safe list, because the control thread appends while the test thread scans it in
         * await; tests may clear it to await a later event of the same kind.
         */
        public final List<Message> messages = new CopyOnWriteArrayList<>();
        private final Thread thread;

        public Ks(Config config, String user, String password) throws Exception {
            Credentials credentials = credentials(user, password);
            control = new Control(new Remote(config, credentials), new ConnectionProvider(config, credentials), config, true);
            Global.registerFrontEnd(this);
            // terminate joins this thread, waiting up to 30 seconds for controlLoop to return
            // after TERMINATE.
            thread = new Thread(() -> control.controlLoop(this));
            thread.start();
        }

        /** Waits for the event of KS or a feed among the messages so far; returns its text. */
        public String await(EventSource source, EventAction action) throws InterruptedException {
            // Rescans the whole list each round, so an event recorded before the call is found at
            // once, and the first matching message wins over later ones unless the list was
            // cleared; after 300 rounds of 100 ms the test fails.
            for (int i = 0; i < 300; i++) {
                for (Message m : messages) {
                    if (m.associatedEvent != null && m.associatedEvent.source == source && m.associatedEvent.action == action)
                        return m.text;
                }
                Thread.sleep(100);
            }
            // fail throws, so this return exists only for the declared String type.
            return fail("No " + source + " " + action + " event");
        }

        public void start() throws InterruptedException {
            control.putCommand(ControlCommand.START_KS);
            // Fails the test unless the first KS STARTED message carries the localized ks_started
            // text.
            assertEquals(Message.get("ks_started"), await(EventSource.KS, EventAction.STARTED));
        }

        public void terminate() throws InterruptedException {
            control.putCommand(ControlCommand.TERMINATE);
            // The timed join doesn't fail when the loop keeps running; the thread is then left
            // alive.
            thread.join(30_000);
        }

        /**
         * Only messages are recorded; configuration info, status and show do nothing.
         */
        @Override
        public void info(ConfigInfo info) {
        }

        @Override
        public void message(Message message) {
            messages.add(message);
        }

        @Override
        public void status() {
        }

        @Override
        public void show() {
        }
    }
}
