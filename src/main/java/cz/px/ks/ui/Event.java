package cz.px.ks.ui;

/** A change of state of KS or a feed, shown by the status labels. */
public class Event {

    public final EventSource source;
    public final EventAction action;

    public Event(EventSource source, EventAction action) {
        this.source = source;
        this.action = action;
    }
}
