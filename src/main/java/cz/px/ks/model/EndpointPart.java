package cz.px.ks.model;

/** The two remote servers. */
public enum EndpointPart {
    PSE,
    CDCP
}
