/*
 * Checks the general and private feeds end to end: each test starts with a cleaned database and a
 * started KS, writes control requests into DR_IN, waits for feed events and DR_IT rows, and
 * terminates KS afterwards. One test places an order, waits for its record in each feed, checks
 * the running numbers and then stops both feeds; the other stops the general feed, clears DR_IT
 * and restarts the feed after the last cisprik it saw.
 */
package cz.px.ks.control;

import cz.px.ks.TestEnv;
import cz.px.ks.config.Config;
import cz.px.ks.ui.EventAction;
import cz.px.ks.ui.EventSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Feeds started and stopped through DR_IN, their records in DR_IT.
 */
class FeedTest {

    /**
     * DR_IT code ranges for general and private feed records; they leave out the codes ending 001
     * and 999, which ServiceCodeTest counts as feed control.
     */
    static final String GENERAL = "dr_it where kodslu between 1000110002 and 1000110998";
    static final String PRIVATE = "dr_it where kodslu between 1000120002 and 1000120998";

    static Config config;
    Connection db;
    TestEnv.Ks ks;

    @BeforeAll
    static void environment() throws Exception {
        config = TestEnv.config();
        TestEnv.startStub(8088);
    }

    @BeforeEach
    void startKs() throws Exception {
        db = TestEnv.db(config);
        TestEnv.clean(db);
        ks = new TestEnv.Ks(config, "ksuser", "secret1");
        ks.start();
    }

    @AfterEach
    void close() throws Exception {
        ks.terminate();
        db.close();
    }

    /**
     * Reads the first column of the first row as a long; the aggregate queries used here always
     * return one row, and a NULL aggregate reads as 0.
     */
    private long value(String sql) throws Exception {
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void feedsDeliverRecordsUntilStopped() throws Exception {
        // Request 1 starts the general feed with DSPCIS 100 and request 2 the private feed with
        // PSPCIS 200, both with a blank second field.
        TestEnv.sql(db, "insert into dr_in values (1, 1000110001, '''       100'',''          ''');"
                + "insert into dr_in values (2, 1000120001, '''       200'',''          ''')");
        ks.await(EventSource.PSE_PUBLIC, EventAction.STARTED);
        ks.await(EventSource.PSE_PRIVATE, EventAction.STARTED);
        TestEnv.awaitCount(db, "dr_out where cisprik in (1, 2) and nako = '0000'", 2);

        TestEnv.sql(db, "insert into dr_in values (3, 1000150101, " + String.format(ControlTest.ORDER, "S") + ")");
        TestEnv.awaitCount(db, "dr_it where cisprik = 3 and kodslu = 1000150101", 1);
        // Ties feed records to this order: their first 12 characters must equal the order's DR_IT
        // data, the quoted order id.
        String order = "substr(data, 1, 12) = (select data from dr_it where cisprik = 3 and kodslu = 1000150101)";
        TestEnv.awaitCount(db, GENERAL + " and kodslu = 1000110501 and " + order, 1);
        TestEnv.awaitCount(db, PRIVATE + " and kodslu = 1000120501 and " + order, 1);

        // Running numbers continue from DSPCIS and PSPCIS.
        assertEquals(101, value("select min(porcis) from " + GENERAL));
        // max minus 100 equals the count only when the numbers run 101, 102 and so on without gaps
        // or repeats; for example five records end at 105.
        assertEquals(value("select count(*) from " + GENERAL), value("select max(porcis) - 100 from " + GENERAL));
        assertEquals(201, value("select min(porcis) from " + PRIVATE));

        // The codes ending 999 stop the feeds, and each stop is answered 0000 in DR_OUT.
        TestEnv.sql(db, "insert into dr_in values (4, 1000110999, ''); insert into dr_in values (5, 1000120999, '')");
        ks.await(EventSource.PSE_PUBLIC, EventAction.STOPPED);
        ks.await(EventSource.PSE_PRIVATE, EventAction.STOPPED);
        TestEnv.awaitCount(db, "dr_out where cisprik in (4, 5) and nako = '0000'", 2);
    }

    @Test
    void restartedFeedResumesAfterCisprik() throws Exception {
        // The order comes first, then the general feed is started with both fields blank.
        TestEnv.sql(db, "insert into dr_in values (1, 1000150101, " + String.format(ControlTest.ORDER, "B") + ");"
                + "insert into dr_in values (2, 1000110001, '''          '',''          ''')");
        TestEnv.awaitCount(db, GENERAL + " and " + "substr(data, 1, 12) = (select data from dr_it where cisprik = 1 and kodslu = 1000150101)", 1);
        TestEnv.sql(db, "insert into dr_in values (3, 1000110999, '')");
        ks.await(EventSource.PSE_PUBLIC, EventAction.STOPPED);
        // cisprik of the newest general record; the restart below asks to resume after last - 1,
        // so the first record back must be the one numbered last.
        long last = value("select max(cisprik) from " + GENERAL);
        TestEnv.sql(db, "delete from dr_it");
        // Clearing DR_IT and the messages means the next STARTED await and the row count see only
        // the restarted feed.
        ks.messages.clear();

        // %10d right-aligns last - 1 in ten characters, for example 37 becomes eight spaces and
        // 36; DSPCIS 500 restarts numbering, so that record gets porcis 501.
        TestEnv.sql(db, String.format("insert into dr_in values (4, 1000110001, '''       500'',''%10d''')", last - 1));
        ks.await(EventSource.PSE_PUBLIC, EventAction.STARTED);
        TestEnv.awaitCount(db, GENERAL, 1);
        assertEquals(last, value("select min(cisprik) from " + GENERAL));
        assertEquals(501, value("select porcis from " + GENERAL + " and cisprik = " + last));
    }
}
