/*
 * Names KS or one of the four feeds for the status labels. In of, any kind other than
 * GENERAL_FEED, NO_FEED included, maps to a private source, and any server other than PSE maps to
 * a CDCP source.
 */
package cz.px.ks.ui;

import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;

/** KS itself or one of the four feeds. */
public enum EventSource {
    KS,
    PSE_PUBLIC,
    PSE_PRIVATE,
    CDCP_PUBLIC,
    CDCP_PRIVATE;

    public static EventSource of(FeedID feedID) {
        boolean general = feedID.kind == FeedKind.GENERAL_FEED;
        if (feedID.part == EndpointPart.PSE)
            return general ? PSE_PUBLIC : PSE_PRIVATE;
        return general ? CDCP_PUBLIC : CDCP_PRIVATE;
    }
}
