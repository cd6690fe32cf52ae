/*
 * Feed record made of the field map inherited from PxRecord plus the service code, the server's
 * cisprik and running number porcis that DR_IT stores, and two further values shown by toString.
 * The output reads service:cisprik:porcis created subject {fields}.
 */
package cz.px.ks.model;

import cz.px.ks.definiton.ServiceCode;

/**
 * Record of a feed, with its service, the server's cisprik and its running number.
 */
public class PxFeedRecord extends PxRecord {

    public final ServiceCode serviceCode;
    public final Cisprik cisprik;
    public final long porcis;
    final String created;
    final String subjectId;

    public PxFeedRecord(ServiceCode serviceCode, Cisprik cisprik, long porcis, String created, String subjectId) {
        this.serviceCode = serviceCode;
        this.cisprik = cisprik;
        this.porcis = porcis;
        this.created = created;
        this.subjectId = subjectId;
    }

    @Override
    public String toString() {
        return serviceCode + ":" + cisprik + ":" + porcis + " " + created + " " + subjectId + " " + super.toString();
    }
}
