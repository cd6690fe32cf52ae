/*
 * Server response header read from the attributes of its header element. fromElement is the only
 * way to build one.
 */
package cz.px.ks.remote.postgres;

import cz.px.ks.model.PxResponseHeader;

import org.w3c.dom.Element;

/**
 * Header of a server response, read from the attributes of its header element.
 */
public class PgResponseHeader implements PxResponseHeader {

    private final String nako;
    private final String text;
    private final int count;

    private PgResponseHeader(String nako, String text, int count) {
        this.nako = nako;
        this.text = text;
        this.count = count;
    }

    public static PgResponseHeader fromElement(Element header) {
        // getAttribute returns an empty string for a missing attribute, so an absent or blank
        // count gives 0; non-numeric text throws NumberFormatException. nako is stripped, so a
        // padded code still equals the OK code in success(). text is kept as sent.
        String count = header.getAttribute("count").strip();
        return new PgResponseHeader(header.getAttribute("nako").strip(), header.getAttribute("text"),
                count.isEmpty() ? 0 : Integer.parseInt(count));
    }

    @Override
    public String nako() {
        return nako;
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public int count() {
        return count;
    }
}
