package cz.px.ks.model;

/**
 * Takes the answers of one feed.
 */
public interface FeedConsumer {

    /** @return false to stop the feed */
    boolean put(PxFeed feed);

    /** Called once when the feed has ended. */
    void terminate();
}
