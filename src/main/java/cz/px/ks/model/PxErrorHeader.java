/*
 * Response header built from a Nako alone. Its code and text come from the enum constant, and the
 * record count is always zero.
 */
package cz.px.ks.model;

/**
 * Header that KS makes itself, with no records.
 */
public class PxErrorHeader implements PxResponseHeader {

    private final Nako nako;

    public PxErrorHeader(Nako nako) {
        this.nako = nako;
    }

    @Override
    public String nako() {
        return nako.code;
    }

    @Override
    public String text() {
        return nako.text;
    }

    @Override
    public int count() {
        return 0;
    }
}
