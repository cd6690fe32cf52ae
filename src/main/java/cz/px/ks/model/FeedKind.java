package cz.px.ks.model;

/** General (group 10) and private (group 20) feed; NO_FEED for other groups. */
public enum FeedKind {
    GENERAL_FEED,
    PRIVATE_FEED,
    NO_FEED
}
