package cz.px.ks.local;

import cz.px.ks.model.Nako;
import cz.px.ks.model.PxRequest;

/**
 * A request read from DR_IN and, when it cannot be sent, the result code it gets.
 */
class Transformation {

    final PxRequest request;
    final Nako nako;

    Transformation(PxRequest request) {
        this(request, null);
    }

    Transformation(PxRequest request, Nako nako) {
        this.request = request;
        this.nako = nako;
    }
}
