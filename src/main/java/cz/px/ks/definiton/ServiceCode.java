package cz.px.ks.definiton;

import cz.px.ks.model.FeedKind;

/**
 * Full service code (kodslu): 5-digit API version followed by the 5-digit code, whose first two
 * digits are the group and last three the code within the group.
 */
public final class ServiceCode {

    private static final long VERSION_FACTOR = 100_000L;

    private final long code;

    public ServiceCode(long code) {
        this.code = code;
    }

    /** Parses the digits of a full or short code. */
    public static ServiceCode from(String s) {
        return new ServiceCode(Long.parseLong(s.trim()));
    }

    /** Parses the element name used on the wire, "S" + the 5-digit code. */
    public static ServiceCode fromWS(String s) {
        return from(s.substring(1));
    }

    /** Element name used on the wire, e.g. "S40397". */
    public String forWS() {
        return String.format("S%05d", shortCode());
    }

    /** This code under the API version of other. */
    public ServiceCode withVersion(ServiceCode other) {
        return new ServiceCode(other.code / VERSION_FACTOR * VERSION_FACTOR + shortCode());
    }

    public int toInt() {
        return (int) code;
    }

    public String toShortString() {
        return String.format("%05d", shortCode());
    }

    private long shortCode() {
        return code % VERSION_FACTOR;
    }

    private int group() {
        return (int) (shortCode() / 1000);
    }

    public int codeWithinGroup() {
        return (int) (shortCode() % 1000);
    }

    private boolean isFeedGroup() {
        return group() == 10 || group() == 20;
    }

    /** Start (001) or stop (999) of a feed. */
    public boolean isFeedControl() {
        return isFeedGroup() && (codeWithinGroup() == 1 || codeWithinGroup() == 999);
    }

    /** False only for a feed record service. */
    public boolean isNotFeed() {
        return !isFeedGroup() || isFeedControl();
    }

    public FeedKind feedKind() {
        switch (group()) {
            case 10:
                return FeedKind.GENERAL_FEED;
            case 20:
                return FeedKind.PRIVATE_FEED;
            default:
                return FeedKind.NO_FEED;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceCode && ((ServiceCode) o).code == code;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(code);
    }

    @Override
    public String toString() {
        return Long.toString(code);
    }
}
