/*
 * Authenticates SOAP dispatches with a server-issued session ID. The constructor builds one TLS
 * 1.3 context from a bundled JKS truststore, and setupDispatchSSL installs its socket factory on
 * every dispatch passed in. setAuthDispatch must be called before any other operation, or
 * checkInitialization throws. login then sends the subclass's login XML over that dispatch and
 * stores the returned session ID, which requestHeader stamps onto request headers as the
 * "sessionid" attribute. The beforeLoginRequest hook can veto a login, and a failed or cancelled
 * login leaves requestHeader throwing until a later login succeeds.
 */
package cz.px.ks.remote.auth;

import cz.px.ks.XMLUtils;
import cz.px.ks.remote.ApiEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SessionBasedAuthenticator implements Authenticator {
    private static final Logger LOG = LogManager.getLogger(SessionBasedAuthenticator.class);

    final ApiEndpoint apiEndpoint;
    private final SSLContext sslContext;
    private Dispatch<Source> dispatch;
    /**
     * The empty string means "no session". Each login response overwrites this value, and logout
     * leaves it unchanged.
     */
    private String sessionID;

    SessionBasedAuthenticator(ApiEndpoint apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        this.sslContext = createSslContext();
    }

    /*
     * Build login request for Postgres environment.
     */
    abstract String makeLoginRequestForPostgres();

    @Override
    public void setAuthDispatch(Dispatch<Source> authDispatch) {
        this.dispatch = authDispatch;
        // Replacing the dispatch discards any earlier session, so requestHeader fails until the
        // next successful login.
        this.sessionID = "";
    }

    @Override
    public void setupDispatchSSL(Collection<Dispatch<Source>> dispatches) {
        dispatches.forEach(d -> setupDispatchSSL(d));
    }

    private void setupDispatchSSL(Dispatch<Source> dispatch) {
        // This is the JAX-WS reference implementation's request-context key for a custom
        // SSLSocketFactory. All dispatches share the one context built in the constructor.
        dispatch.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",
                sslContext.getSocketFactory());
    }

    @Override
    public boolean login() {
        // If beforeLoginRequest returns false, no request is sent and sessionID keeps its previous
        // value.
        checkInitialization();
        if (!beforeLoginRequest()) {
            return false;
        }
        Source loginRequest = new StreamSource(new StringReader(makeLoginRequest()));
        Source loginResponse = dispatch.invoke(loginRequest);
        // The result is true only when parseLoginResponse stored a non-empty session ID.
        return parseLoginResponse(loginResponse);
    }

    @Override
    public void logout() {
        checkInitialization();
        Source logoutRequest = new StreamSource(new StringReader(makeLogoutRequest()));
        // The logout response is ignored, and sessionID is not cleared afterwards.
        dispatch.invoke(logoutRequest);
    }

    @Override
    public void requestHeader(Element headerElement) {
        checkInitialization();
        checkLogin();
        headerElement.setAttribute("sessionid", sessionID);
    }

    /*
     * Hook called before the login request is built and sent. Return false to cancel login.
     */
    boolean beforeLoginRequest() {
        return true;
    }

    private String makeLoginRequest() {
        return makeLoginRequestForPostgres();
    }

    private String makeLogoutRequest() {
        return makeLogoutRequestForPostgres();
    }

    private String makeLogoutRequestForPostgres() {
        // This uses whatever sessionID currently holds, which is the empty string if no login has
        // succeeded.
        return "<logout xmlns='" + apiEndpoint.namespace + "'>"
                + "<sessionid>" + sessionID + "</sessionid>"
                + "</logout>";
    }

    private boolean parseLoginResponse(Source response) {
        Node rootNode = XMLUtils.sourceToDom(response);
        if (rootNode == null) {
            sessionID = "";
            return false;
        }

        Node responseNode = rootNode.getFirstChild();
        // Only the first child of the root is examined. If it is missing or its name does not end
        // in "Response", the login fails and the previous session ID is dropped.
        if (responseNode != null && responseNode.getLocalName().endsWith("Response")) {
            Node returnNode = responseNode.getFirstChild();
            // This is the text of the response element's first child. For example, a response
            // element whose single child holds "abc" sets sessionID to "abc".
            sessionID = returnNode.getTextContent();
        } else {
            sessionID = "";
        }

        // DOM getTextContent can return null for some node types, so this guard keeps the
        // empty-string marker as the only "not logged in" value.
        if (sessionID == null) {
            sessionID = "";
        }

        return !sessionID.isEmpty();
    }

    private void checkInitialization() {
        if (dispatch == null) {
            throw new IllegalStateException("Not initialized, call init() first.");
        }
    }

    private void checkLogin() {
        // The empty string is the logged-out marker, set by setAuthDispatch and by an unparsable or
        // unexpected login response.
        if (sessionID == null || sessionID.isEmpty()) {
            throw new IllegalStateException("Not logged in, call login() first.");
        }
    }

    /*
     * Create SSL Context from the bundled truststore for webservice connections.
     */
    private SSLContext createSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLSv1.3");
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream is = this.getClass().getResourceAsStream("/truststore.jks");
            ks.load(is, "changeit".toCharArray());
            tmf.init(ks);
            is.close();
            // Passing null key managers means no client certificate is offered, and the null
            // SecureRandom selects the default source.
            sc.init(null, tmf.getTrustManagers(), null);
            return sc;
        } catch (IOException | GeneralSecurityException e) {
            LOG.error("Critical error, cannot create SSL Context", e);
            // The process exits here, so the null below is only reached if exit returns.
            System.exit(-1);
        }
        return null; // never
    }

    @Override
    public String injectSessionID(String template, String placeholderName) {
        // Every occurrence of the placeholder is replaced. Before a successful login, the
        // placeholder becomes the empty string.
        return template.replace(placeholderName, sessionID);
    }
}
