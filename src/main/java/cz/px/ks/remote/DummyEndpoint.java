/*
 * Endpoint used when a PSE or CDCP server is disabled in configuration. Login, checkLogin and ping
 * succeed without contacting anything, the API definition is empty and queued requests are
 * dropped. Sending a request or asking for a feed dispatch throws, so this only works while
 * nothing is routed to it.
 */
package cz.px.ks.remote;

import cz.px.ks.config.Config;
import cz.px.ks.control.Control;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.auth.Authenticator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

/**
 * endpoint, pokud neni potreba nic odesilat
 */
public class DummyEndpoint extends ApiEndpoint {

    public DummyEndpoint(EndpointPart endpointPart) {
        super("", endpointPart);
    }

    @Override
    public Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception {
        return Collections.emptyMap();
    }

    /**
     * Overridden so the base login, which calls the authenticator, is not reached, since init
     * stores none here.
     */
    @Override
    public boolean login() {
        return true;
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean checkLogin() { return true; }

    @Override
    public void ping() {
    }

    @Override
    public void init(Authenticator authenticator, String endpointUrl, Config config) {
    }

    @Override
    public PxResponse sendRequest(PxRequest req) {
        throw new UnsupportedOperationException("DUMMY");
    }

    @Override
    public void addRequest(PxRequest r) {
    }

    @Override
    int requestQueueSize() {
        return 0;
    }

    /**
     * Left empty, so control stays null and the base putMessage drops every message;
     * createFeedReader is therefore never called for this endpoint.
     */
    @Override
    void startProcessingThread(Control control) {
    }

    @Override
    void stopProcessingThread(List<PxRequest> unprocessedRequests) {
    }

    @Override
    public Dispatch<Source> getFeedDispatch() {
        throw new UnsupportedOperationException("DUMMY");
    }

    @Override
    protected FeedReader createFeedReader(FeedKind feedKind, FeedConsumerFactory consumerFactory) {
        return null;
    }
}
