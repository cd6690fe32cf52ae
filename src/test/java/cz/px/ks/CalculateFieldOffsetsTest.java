/*
 * Runs KS against the stub server until a general-feed record for a placed order lands in DR_IT,
 * then runs CalculateFieldOffsets with its output captured. Each printed row for code 1000110501
 * cuts one slice out of that record's data string. The test passes when those slices, joined with
 * commas, rebuild the whole string and the string holds six quoted values.
 */
package cz.px.ks;

import cz.px.ks.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The printed offsets locate each value of a feed record's DR_IT data string.
 */
class CalculateFieldOffsetsTest {

    @Test
    void offsetsLocateTheValuesOfAFeedRecord() throws Exception {
        Config config = TestEnv.config();
        TestEnv.startStub(8088);
        String data;
        try (Connection db = TestEnv.db(config)) {
            TestEnv.clean(db);
            TestEnv.Ks ks = new TestEnv.Ks(config, "ksuser", "secret1");
            ks.start();
            // Row 2 uses the code FeedTest uses to start the general feed, and row 3 places an
            // order for XYZ; the feed record awaited below is the one that carries that symbol.
            TestEnv.sql(db, "insert into dr_in values (1, 1000140397, '');"
                    + "insert into dr_in values (2, 1000110001, '');"
                    + "insert into dr_in values (3, 1000150101, '''XYZ         '',''B'',''         7'',''        1.25''')");
            TestEnv.awaitCount(db, "dr_out where cisprik = 1", 1);
            TestEnv.awaitCount(db, "dr_it where kodslu = 1000110501 and data like '%''XYZ%'", 1);
            ks.terminate();
            try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery(
                    "select data from dr_it where kodslu = 1000110501 and data like '%''XYZ%'")) {
                rs.next();
                data = rs.getString(1);
            }
        }

        // Database login for CalculateFieldOffsets.main, set as system properties before the call;
        // they are not cleared afterwards.
        System.setProperty("DB_USER", "ks");
        System.setProperty("DB_PASSWORD", "ks");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // An autoflushing PrintStream over a buffer captures everything main prints; the finally
        // restores the real System.out even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            CalculateFieldOffsets.main(new String[0]);
        }
        finally {
            System.setOut(out);
        }

        StringBuilder located = new StringBuilder();
        // Each printed line is comma-separated, with the service code first and the offset and
        // length in the fourth and fifth fields; only rows for the feed record's code are used.
        for (String line : printed.toString().split("\n")) {
            String[] f = line.split(",");
            if (!f[0].equals("1000110501"))
                continue;
            int offset = Integer.parseInt(f[3].trim());
            int length = Integer.parseInt(f[4].trim());
            // The offset is the 1-based position of a value's first character. Example: 'XYZ
            // ' holds 12 characters with offset 2, so the slice runs over indexes 0 to 13, which
            // is the opening quote, the value and the closing quote; the next value starts after
            // the comma and its quote at offset 17, giving indexes 15 to 30.
            located.append(located.length() > 0 ? "," : "").append(data, offset - 2, offset + length);
        }
        assertEquals(data, located.toString());
        // Splitting on the separator between quoted values gives one piece per value, so the
        // record holds six.
        assertEquals(6, located.toString().split("','").length);
    }
}
