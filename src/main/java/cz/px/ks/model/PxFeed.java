package cz.px.ks.model;

/**
 * One answer of a feed: its records, for the feed's consumer.
 */
public class PxFeed extends PxResponse {

    public final FeedID feedID;

    public PxFeed(FeedID feedID, PxRequest startRequest, PxResponseHeader header) {
        super(header, startRequest);
        this.feedID = feedID;
    }

    @Override
    public String print() {
        return feedID + " " + super.print();
    }
}
