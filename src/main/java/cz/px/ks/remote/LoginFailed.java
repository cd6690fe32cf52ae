package cz.px.ks.remote;

import cz.px.ks.model.EndpointPart;

/** The login to one server was refused. */
public class LoginFailed extends Exception {

    public final EndpointPart endpointPart;

    public LoginFailed(EndpointPart endpointPart) {
        super("Login failed: " + endpointPart);
        this.endpointPart = endpointPart;
    }
}
