package cz.px.ks.model;

/**
 * Result part of a response: result code, its text and the count of records.
 */
public interface PxResponseHeader {

    String nako();

    String text();

    int count();

    default boolean success() {
        return Nako.OK.code.equals(nako());
    }

    default boolean error() {
        return !success();
    }
}
