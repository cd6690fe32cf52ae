/*
 * Builds the PSE and CDCP endpoints from configuration and credentials and drives both as one
 * unit. A server URL that is blank or "disabled" yields a DummyEndpoint; otherwise a PgEndpoint
 * with a username/password authenticator is created and initialised. Login, logout, starting and
 * stopping request processing, and queue size all fan out over the same two-element list, PSE
 * first. Connection tests run on their own thread pool, and stopRequestProcessing hands back
 * whatever the processing threads had not yet taken from their queues.
 */
package cz.px.ks.remote;

import cz.px.ks.LoggingThreadFactory;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;
import cz.px.ks.control.Control;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.PxRequest;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.remote.auth.UsernamePasswordAuthenticator;
import cz.px.ks.remote.postgres.PgEndpoint;
import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.Message;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * konfiguruje koncove body PSE a CDCP
 */
public class Remote {
    private static final Logger LOG = LogManager.getLogger(Remote.class);

    private final ApiEndpoint pse;
    private final ApiEndpoint cdcp;
    private final List<ApiEndpoint> endpoints;
    private final Config config;
    private final Credentials credentials;
    private final String serverCdcp;
    private final String serverPse;

    public Remote(Config config, Credentials credentials) throws Exception {
        this.config = config;
        this.credentials = credentials;

        // CDCP
        String cdcpUrl = config.serverCdcp().trim();
        // The URL is trimmed first, so " Disabled " with spaces also selects the dummy; the
        // trimmed text is what getServerCdcp and createConfigInfo report.
        if (cdcpUrl.isEmpty() || cdcpUrl.equalsIgnoreCase("disabled")) {
            LOG.info("CDCP endpoint is disabled.");
            cdcp = new DummyEndpoint(EndpointPart.CDCP);
        } else {
            LOG.debug("Creating CDCP end point");
            cdcp = new PgEndpoint("http://ws.exchange.example/cdcp-ws", "CDCP", EndpointPart.CDCP);
            Authenticator cdcpAuthenticator = new UsernamePasswordAuthenticator(cdcp, credentials.cdcp());
            // init runs after the authenticator is built so the endpoint receives it; the
            // authenticator itself also holds a reference to the endpoint.
            cdcp.init(cdcpAuthenticator, cdcpUrl, config);
        }

        // PSE
        String pseUrl = config.serverPse().trim();
        if (pseUrl.isEmpty() || pseUrl.equalsIgnoreCase("disabled")) {
            LOG.info("PSE endpoint is disabled.");
            pse = new DummyEndpoint(EndpointPart.PSE);
        } else {
            LOG.debug("Creating PSE end point");
            pse = new PgEndpoint("http://ws.exchange.example/pse-ws", "PSE", EndpointPart.PSE);
            Authenticator pseAuthenticator = new UsernamePasswordAuthenticator(pse, credentials.pse());
            pse.init(pseAuthenticator, pseUrl, config);
        }

        //seznam koncovych bodu
        endpoints = List.of(pse, cdcp);
        serverCdcp = cdcpUrl;
        serverPse = pseUrl;
    }

    /** stahuje ze serveru definici API. Nacita definice zvlast pro CDCP a PSE a pak tyto definice spoji do jedne */
    public ApiDefinition retrieveDefinition() throws Exception {
        // CDCP's map is passed before PSE's, and a disabled side contributes an empty map.
        return new ApiDefinition(cdcp.getApiDefinition(), pse.getApiDefinition());
    }

    /** prihlasi se ke vsem koncovym bodum */
    public void login() throws LoginFailed {
        EndpointPart errorType = null;
        // Endpoints are tried in list order, PSE then CDCP, and the loop stops at the first
        // failure, so if PSE fails CDCP is never contacted.
        for (ApiEndpoint endpoint : endpoints) {
            if (!endpoint.login()) {
                errorType = endpoint.endpointPart; // nekterou cast se nepodarilo zalogovat
                break;
            }
        }

        // Logging out every endpoint does nothing for those that never logged in, because the base
        // logout only acts after a successful login; the exception names the part that failed.
        if (errorType != null) {
            // kompletni odhlaseni v pripade chyby pri prihlaseni...
            logout();
            throw new LoginFailed(errorType);
        }
    }

    /** odhlaseni ze vsech koncovych bodu */
    public void logout() {
        endpoints.forEach(ApiEndpoint::logout);
    }

    /** spusti vlakno processingThread pro zpracovani fronty odesilanych pozadavku */
    public void startRequestProcessing(Control control) {
        endpoints.forEach(e -> e.startProcessingThread(control));
    }

    /** vraci seznam prikazu ktere zbyly ve fronte odeslani */
    public List<PxRequest> stopRequestProcessing() {

        // interrupt threads, obtain remaining tasks from queues
        List<PxRequest> unprocessedRequests = new ArrayList<>();
        // Both endpoints append to one list, PSE's leftovers first, each queue drained in its
        // priority order. The interrupt does not wait for a request already being sent.
        endpoints.forEach(e -> e.stopProcessingThread(unprocessedRequests));

        return unprocessedRequests;
    }

    public int requestQueueSize() {
        // A dummy endpoint reports zero, so only enabled endpoints add to the sum.
        return endpoints.stream().mapToInt(ApiEndpoint::requestQueueSize).sum();
    }

    public String getServerCdcp() { return serverCdcp; }
    public String getServerPse() { return serverPse; }


    private ExecutorService testExecutor = Executors.newCachedThreadPool(new LoggingThreadFactory("remote-executor"));
    /** otestuje pripojeni. pokud je resultConsumer != null, tak bude zavolan po dokonceni */
    public Future<String> testConnection(EndpointPart endpointPart, Consumer<String> resultConsumer) {
        // The task returns the same string it passes to resultConsumer, and the consumer runs on
        // the executor thread, not the caller's.
        return testExecutor.submit(() -> {
            ApiEndpoint endpoint;
            switch (endpointPart) {
                case PSE : {
                    endpoint = pse;
                    break;
                }
                case CDCP: {
                    endpoint = cdcp;
                    break;
                }
                default:
                    throw new AssertionError("Unhandled case in switch: " + endpointPart.name());
            }
            String result;
            try {
                // Both a false result and an exception from checkLogin become a message string, so
                // these failures reach the future as a normal result.
                boolean loginOk = endpoint.checkLogin();
                if (loginOk) {
                    result =  Message.get("comm_test_success");
                } else {
                    result =   Message.get("comm_test_bad_login");
                }
            } catch (Exception e) {
                LOG.error("Connection test failed: " + e.getMessage());
                result = Message.getWith("comm_test_error", e.getMessage());
            }
            if (resultConsumer != null) {
                resultConsumer.accept(result);
            }
            return result;
        });
    }

    public ConfigInfo createConfigInfo() throws MissingConfig {
        // Each entry pairs a server URL with its username; for a disabled endpoint the URL part is
        // the configured text, e.g. "disabled". The last entry is the absolute working directory.
        return new ConfigInfo(config.dbUrl() + "  (" + credentials.local().username() + ")",
                getServerPse() + "  (" + credentials.pse().username() + ")",
                getServerCdcp() + "  (" + credentials.cdcp().username() + ")",
                Paths.get("").toAbsolutePath().toString());
    }
}
