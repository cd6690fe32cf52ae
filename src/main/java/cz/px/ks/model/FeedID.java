/*
 * Identifies a feed by its server and kind. Instances are made through of, and two made from the
 * same pair are equal and hash alike, so they can serve as map keys. toString gives server/kind,
 * for example PSE/GENERAL_FEED.
 */
package cz.px.ks.model;

import java.util.Objects;

/**
 * One feed of one server.
 */
public final class FeedID {

    public final EndpointPart part;
    public final FeedKind kind;

    private FeedID(EndpointPart part, FeedKind kind) {
        this.part = part;
        this.kind = kind;
    }

    public static FeedID of(EndpointPart part, FeedKind kind) {
        return new FeedID(part, kind);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedID && ((FeedID) o).part == part && ((FeedID) o).kind == kind;
    }

    @Override
    public int hashCode() {
        return Objects.hash(part, kind);
    }

    @Override
    public String toString() {
        return part + "/" + kind;
    }
}
