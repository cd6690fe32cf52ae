package cz.px.ks.model;

/**
 * Gives each feed its consumer.
 */
public interface FeedConsumerFactory {

    FeedConsumer create(FeedID feedID);
}
