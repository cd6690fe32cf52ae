/*
 * Global trace switches, set together by setConfig. Most are public fields; the two feed switches
 * are read through internalFeed by the feed's endpoint part.
 */
package cz.px.ks.config;

import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trace switches, each set by an optional config key (trace_*=true).
 */
public class Trace {

    public static final Logger LOG = LogManager.getLogger("trace");

    public static boolean start;
    public static boolean databaseRead;
    public static boolean databaseWrite;
    public static boolean internalRequest;
    public static boolean internalResponse;
    private static boolean feedPse;
    private static boolean feedCdcp;

    public static void setConfig(Config config) {
        start = on(config, "trace_start");
        databaseRead = on(config, "trace_db_read");
        databaseWrite = on(config, "trace_db_write");
        internalRequest = on(config, "trace_request");
        internalResponse = on(config, "trace_response");
        feedPse = on(config, "trace_feed_pse");
        feedCdcp = on(config, "trace_feed_cdcp");
    }

    private static boolean on(Config config, String key) {
        // Only the exact, case-sensitive string "true" turns a switch on; any other value leaves
        // it off.
        return config.getOptionalString(key).equals("true");
    }

    public static boolean internalFeed(FeedID feedID) {
        // Any part other than PSE selects the CDCP switch.
        return feedID.part == EndpointPart.PSE ? feedPse : feedCdcp;
    }
}
