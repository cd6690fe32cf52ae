package cz.px.ks.remote.auth;

import java.util.Collection;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.w3c.dom.Element;

/**
 * Logs in to a server and stamps the session on requests.
 */
public interface Authenticator {

    void setAuthDispatch(Dispatch<Source> authDispatch);

    void setupDispatchSSL(Collection<Dispatch<Source>> dispatches);

    boolean login();

    void logout();

    void requestHeader(Element headerElement);

    String injectSessionID(String template, String placeholderName);
}
