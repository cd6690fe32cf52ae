package cz.px.ks.ui;

/** What happened to KS or a feed. */
public enum EventAction {
    STARTING,
    STARTED,
    STOPPED
}
