package cz.px.ks.remote;

import cz.px.ks.config.Config;
import cz.px.ks.config.Trace;
import cz.px.ks.control.Control;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Message;

import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * koncovy bod API PSE nebo CDCP
 *
 *
 * - vazba na API PSE nebo CDCP
 * - typicka implementace: JAX-WS
 */
public abstract class ApiEndpoint {
    private static final Logger LOG = LogManager.getLogger(ApiEndpoint.class);

    //namespace pro XML
    public final String namespace;

    // cast koncoveho bodu (= PSE nebo CDCP)
    public final EndpointPart endpointPart;

    //instance kontroleru, je potreba pro putMessage() a putResponse()
    private Control control;

    //autentikator, vola se v metode login
    protected Authenticator authenticator;

    public ApiEndpoint(String namespace, EndpointPart endpointPart) {
        this.namespace = namespace;
        this.endpointPart = endpointPart;
    }

    /**
     * inicializace koncoveho bodu
     * @param authenticator autentikator, vola se v metode login
     * @param endpointUrl url koncoveho bodu
     */
    public abstract void init(Authenticator authenticator, String endpointUrl, Config config);

    private volatile boolean lastLoginStatus;

    /**
     * prihlaseni pres autentikator
     * @return true pri uspechu
     */
    public boolean login()  {
        LOG.debug("Login(" + endpointPart + ")");
        lastLoginStatus = authenticator.login();
        LOG.debug("Login was " + (lastLoginStatus ? "OK" : "KO"));
        return lastLoginStatus;
    }

    /** odhlasi se, pokud bylo posledni prihlaseni uspesne */
    public void logout() {
        if (lastLoginStatus) {
            LOG.debug("Logout(" + endpointPart + ")");
            authenticator.logout();
            lastLoginStatus = false;
        }
    }

    /**
     * overi prihlaseni
     * @return true pokud je prihlaseni v poradku, false pokud ne
     */
    public abstract boolean checkLogin();

    /** testovaci call, jen aby udrzel session */
    public abstract void ping();

    /** cte ze serveru definici API */
    public abstract Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception;

    /** odesle na server request a prevezme odpoved. Blokujici volani, zpracovava se ve vlaknu 'processingThread' */
    public abstract PxResponse sendRequest(PxRequest req);

    /***************************************************************************************************************
     *** stream z feedu
     */

    //ctecky feedu (obecny a privatni)
    protected FeedReader generalFeed;
    protected FeedReader privateFeed;

    //spusteni / zastaveni toku feedu
    private void feedControl(PxRequest request) {
        FeedReader feedReader;
        switch (request.serviceCode.feedKind()) {
            case GENERAL_FEED:
                feedReader = generalFeed;
                break;
            case PRIVATE_FEED:
                feedReader = privateFeed;
                break;
            default:
                throw new AssertionError("Volan feedControl() pro neznamou linku");
        }

        switch (request.serviceCode.codeWithinGroup()) {
            case 1:
                feedReader.start(request);
                break;
            case 999:
                feedReader.stop(request);
                break;
            default:
                throw new AssertionError("Volan feedControl() s nevhodnym kodem sluzby: " + request.serviceCode.codeWithinGroup());
        }
    }

    /***************************************************************************************************************
     ****   pozadavky predane k odeslani se ukladaji ve fronte, jsou zpracovany v samostatnem vlakne 'processingThread'
     */

    //fronta pozadavku k odeslani (prioritni fronta)
    private final PriorityQueue<PxRequest> requestQueue = new PriorityQueue<>();

    //vlakno zpracovavajici frontu requestQueue
    private Thread processingThread;

    public void addRequest(PxRequest r) {
        synchronized (requestQueue) {
            requestQueue.add(r);
            requestQueue.notify();
        }
    }

    int requestQueueSize() {
        synchronized (requestQueue) {
            return requestQueue.size();
        }
    }

    //vytvori implementaci FeedReaderu
    protected abstract FeedReader createFeedReader(FeedKind feedKind, FeedConsumerFactory consumerFactory);

    //spusti zpracovani fronty odesilanych pozadavku
    void startProcessingThread(Control control) {
        if (processingThread != null && processingThread.isAlive()) {
            LOG.warn("Processing thread already started");
            return;
        }
        this.control = control;
        generalFeed = createFeedReader(FeedKind.GENERAL_FEED, control);
        privateFeed = createFeedReader(FeedKind.PRIVATE_FEED, control);
        processingThread = new Thread(processRequests);
        processingThread.setName("Request-Processing-" + endpointPart.name());
        //jakakoliv chyba zpusobi zastaveni...
        processingThread.setUncaughtExceptionHandler((t, e) -> {

            //zastavi beh feedu
            generalFeed.stop(null);
            privateFeed.stop(null);

            //logout
            ApiEndpoint.this.logout();

            LOG.error("!!! Uncaught Exception !!! In thread " + t.getName(), e);

            //zobrazi hlasku
            putMessage(new Message("Critical error, see log for details. Please restart KS. -> " + e.getMessage() ));
        });
        processingThread.start();
    }

    private volatile boolean reloginRequested = false;
    public void reloginRequested() { reloginRequested = true; }

    //jadro jadra: zpracovani fronty odesilanych pozadavku
    private Runnable processRequests = () -> {
        boolean running = true;
        long lastRequestTime = 0L;
        while (running) {

            if (reloginRequested) {
                logout();
                login();
                reloginRequested = false;
            }

            //pri necinnosti delsi nez 5 minut pingnout, aby se udrzela session
            long actualTime = System.currentTimeMillis();
            if (actualTime - lastRequestTime > 300_000L) {
                // 5 minut
                lastRequestTime = actualTime;
                ping();
            }

            PxRequest r;
            synchronized (requestQueue) {
                r = requestQueue.poll();
                if (r == null) {
                    try {
                        requestQueue.wait(200);
                    } catch (InterruptedException e) {
                        running = false;
                    }
                    continue;
                }
            }

            if (r.serviceCode.isFeedControl()) {
                //spusteni / zastaveni feedu
                feedControl(r);
                continue;
            }

            // odeslat pozadavek...
            String msg = String.format(Message.get("info_send"), r.serviceCode.toShortString(), r.apiEndpoint.endpointPart.name(), r.cisprik);
            LOG.info(msg);
            putMessage(new Message(msg));
            lastRequestTime = System.currentTimeMillis();

            if (Trace.internalRequest) {
                Trace.LOG.trace("Sending: " + r.print());
            }

            PxResponse resp = sendRequest(r);

            if (Trace.internalResponse) {
                Trace.LOG.trace("Received: " + resp.print());
            }

            putResponse(resp);
        }
    };

    // zastavi zpracovani fronty odesilanych pozadavku
    void stopProcessingThread(List<PxRequest> unprocessedRequests) {
        if (processingThread == null) {
            LOG.warn("Processing thread not started");
            return;
        }
        processingThread.interrupt();

        // vrati nezpracovane pozadavky
        synchronized (requestQueue) {
            PxRequest r;
            while ((r = requestQueue.poll()) != null) {
                unprocessedRequests.add(r);
            }
        }

        //zastavi beh ctecek feedu
        generalFeed.stop(null);
        privateFeed.stop(null);
    }

    /** predavani odpovedi */
    public void putResponse(PxResponse response) {
        control.putResponse(response);
    }

    /** predavani hlasek, napr. "sending..." */
    public void putMessage(Message message) {
        //control je nastaven az pri spusteni zpracovani fronty
        if (control != null) {
            control.putMessage(message);
        }
    }

    /**
     * Nastavi HTTP timeouty - connect timeout je 30 sekund
     *
     * @param seconds  timeout v sekundach
     */
    protected void setupHttpTimeout(Dispatch<Source> dispatch, int seconds) {
        dispatch.getRequestContext().put("com.sun.xml.ws.connect.timeout", 1000 * 30);
        dispatch.getRequestContext().put("com.sun.xml.ws.request.timeout", 1000 * seconds);
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    /** vrati JAX-WS dispatch pro feed */
    public abstract Dispatch<Source> getFeedDispatch();
}
