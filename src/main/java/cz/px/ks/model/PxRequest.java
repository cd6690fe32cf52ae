package cz.px.ks.model;

import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.remote.ApiEndpoint;

/**
 * Request for a server, ordered by cisprik.
 */
public class PxRequest implements Comparable<PxRequest> {

    public final Cisprik cisprik;
    public final ServiceCode serviceCode;
    public final ApiEndpoint apiEndpoint;
    public final PxRecord params;
    private boolean fakeStart;

    public PxRequest(Cisprik cisprik, ServiceCode serviceCode, ApiEndpoint apiEndpoint, PxRecord params) {
        this.cisprik = cisprik;
        this.serviceCode = serviceCode;
        this.apiEndpoint = apiEndpoint;
        this.params = params;
    }

    /** Marks a start request made from an XX001 code; it gets no DR_IT rows. */
    public void setFakeStart(boolean fakeStart) {
        this.fakeStart = fakeStart;
    }

    public boolean isFakeStart() {
        return fakeStart;
    }

    /** Feed position to resume after: the CISPRIK parameter of a feed start request. */
    public Cisprik getFeedLastCisprik() {
        return params == null ? Cisprik.ZERO : new Cisprik(params.getField("CISPRIK").orElse(""));
    }

    public String print() {
        return "Request " + serviceCode + ":" + cisprik + " " + (params == null ? "{}" : params);
    }

    @Override
    public String toString() {
        return print();
    }

    @Override
    public int compareTo(PxRequest o) {
        return Long.compare(cisprik.value(), o.cisprik.value());
    }
}
