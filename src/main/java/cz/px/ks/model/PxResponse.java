/*
 * Pairs a header with the request it answers and collects records through addRecord, which
 * iteration then yields. Responses compare by their request's cisprik, with a missing request
 * counting as 0, so sorting puts them in request order. print gives a summary line with '-' when
 * there is no request, followed by one indented line per record.
 */
package cz.px.ks.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Answer to a request: its header and records, ordered by the request's cisprik.
 */
public class PxResponse implements Iterable<PxRecord>, Comparable<PxResponse> {

    public final PxResponseHeader header;
    public final PxRequest request;
    private final List<PxRecord> records = new ArrayList<>();

    public PxResponse(PxResponseHeader header, PxRequest request) {
        this.header = header;
        this.request = request;
    }

    public void addRecord(PxRecord record) {
        records.add(record);
    }

    @Override
    public Iterator<PxRecord> iterator() {
        return records.iterator();
    }

    public String print() {
        StringBuilder b = new StringBuilder();
        b.append("Response ").append(request == null ? "-" : request.serviceCode + ":" + request.cisprik)
                .append(" nako=").append(header.nako()).append(" text=").append(header.text())
                .append(" count=").append(header.count());
        records.forEach(r -> b.append("\n  ").append(r));
        return b.toString();
    }

    private long cisprik() {
        return request == null ? 0L : request.cisprik.value();
    }

    @Override
    public int compareTo(PxResponse o) {
        return Long.compare(cisprik(), o.cisprik());
    }
}
