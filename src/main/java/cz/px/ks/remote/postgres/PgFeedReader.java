/*
 * Reads a server feed over SOAP and hands each batch of records to a feed consumer, normally on
 * its own thread through run(). The constructor picks the request element name, the start
 * parameter name and the interrupt operation from the feed kind. run() then loops: it builds a
 * request for records after the last seen cisprik and invokes it with retries. It parses the
 * response and renews the session when needed. It answers the start request once, numbers records
 * with a running counter and passes each batch on. The manual methods do one synchronous fetch
 * without the thread, the consumer or session handling.
 */
package cz.px.ks.remote.postgres;

import cz.px.ks.XMLUtils;
import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxFeed;
import cz.px.ks.model.PxFeedRecord;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.FeedReader;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.EventAction;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PgFeedReader extends FeedReader implements Runnable {

    private static final Logger LOG = LogManager.getLogger(PgFeedReader.class);

    /**
     * All three are chosen once in the constructor. reqName is the request root element, paramName
     * is the start-request parameter that seeds the record counter, and interruptOperationName is
     * the element of the interrupt call.
     */
    private final String reqName;
    private final String paramName;
    private final String interruptOperationName;

    public PgFeedReader(FeedID feedID, Authenticator authenticator, Dispatch<Source> dispatch, ApiEndpoint parentEndpoint, FeedConsumer feedConsumer) {
        super(feedID, authenticator, dispatch, parentEndpoint, feedConsumer);
        // GENERAL_FEED gets the general operation names; every other kind gets the private
        // variants.
        if (feedID.kind == FeedKind.GENERAL_FEED) {
            reqName = "PSE:getFeed";
            paramName = "DSPCIS";
            interruptOperationName = "interruptFeed";
        } else {
            reqName = "PSE:getFeedPrivate";
            paramName = "PSPCIS";
            interruptOperationName = "interruptFeedPrivate";
        }
    }

    @Override
    protected Thread processingThread() {
        // The reader itself is the Runnable, so the returned thread executes run().
        return new Thread(this);
    }

    @Override
    protected void interruptFeedOnServer() {
        // The request is built as an XML string with a placeholder, which the authenticator
        // replaces with the current session id.
        String req = authenticator.injectSessionID("<" + interruptOperationName + " xmlns='" + parentEndpoint.namespace + "'><sessionid>$SESSION$</sessionid></" + interruptOperationName + ">", "$SESSION$");

        try {
            dispatch.invoke(new StreamSource(new StringReader(req)));
        } catch (SOAPFaultException e) {
            LOG.warn("SOAP Fault when interrupting feed on server: " + e.getMessage());
        }
    }

    @Override
    public void run() {
        // Feed position: each request asks for records after this cisprik. It moves only after the
        // consumer has accepted a batch.
        Cisprik lastReceivedCisprik = startRequest.getFeedLastCisprik();
        // Stays true until the first response with a valid session, which becomes the reply to the
        // start request.
        boolean firstResponse = true;

        // Seed for the record sequence; a missing parameter means 0. Because it is
        // pre-incremented, a seed of 5 numbers the next records 6, 7 and so on. A non-numeric
        // value makes parseLong throw before the loop starts.
        long porcis = Long.parseLong(startRequest.params.getField(paramName).orElse("0"));

        // Time of the last response with a valid session, used to give up on re-login after 60
        // seconds.
        long lastSuccessTm = System.currentTimeMillis();

        // The label lets the inner retry loop end the whole feed.
        requestLoop:
        while (!stopRequested) {

            Document req = makeFeedRequest(lastReceivedCisprik);

            Source response;
            // Retries the same request once per second. Each catch branch warns only on the first
            // failure and gives up at attempt index 10. That means 11 failed calls with 10
            // one-second sleeps between them.
            for (int i = 0; ; i++) {
                try {
                    response = dispatch.invoke(new DOMSource(req));
                    break;
                } catch (SOAPFaultException e) {
                    if (i == 0) {
                        SOAPFault f = e.getFault();
                        String msg = f != null ? f.getFaultString() : e.getMessage();
                        LOG.warn("SOAP Fault, will re-try: " + msg);
                    }
                    if (i >= 10) {
                        SOAPFault f = e.getFault();
                        String msg = f != null ? f.getFaultString() : e.getMessage();
                        LOG.warn("SOAP Fault, terminating: " + msg);
                        break requestLoop;
                    }
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    if (i == 0) {
                        LOG.warn("SOAP Fault, will re-try: " + msg);
                    }
                    if (i >= 10) {
                        LOG.warn("SOAP Fault, terminating: " + msg);
                        break requestLoop;
                    }
                }
                // A stop request during retries ends the feed without another attempt.
                if (stopRequested) {
                    break requestLoop;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break requestLoop;
                }
            }

            // A null result from sourceToDom counts as unparseable. The response element is
            // expected as the root's first child, with the return payload as its first child and
            // the header as its last.
            Node rootNode = XMLUtils.sourceToDom(response);
            if (rootNode == null) {
                LOG.error("Terminating feed, cannot parse XML response from server");
                break;
            }

            Node responseNode = rootNode.getFirstChild();
            if (responseNode == null) {
                LOG.error("Terminating feed, cannot parse XML response from server, missing response node");
                break;
            }

            Element returnNode = (Element) responseNode.getFirstChild();
            Element headerNode = (Element) responseNode.getLastChild();

            if (headerNode == null) {
                LOG.error("Terminating feed, cannot parse XML response from server, missing header node");
                break;
            }

            PgResponseHeader responseHeader = PgResponseHeader.fromElement(headerNode);

            long actualTm = System.currentTimeMillis();
            // On an invalid session, the endpoint is asked to log in again and the same request is
            // repeated after 5 seconds, with the position unchanged. Once more than 60 seconds
            // have passed since the last valid response (for example 0 ms then 61000 ms), the feed
            // terminates instead.
            if (Nako.INVALID_SESSION.code.equals(responseHeader.nako())) {
                if (actualTm - lastSuccessTm > 60000L) {
                    LOG.error("Terminating feed, cannot get valid session");
                    break;
                }
                parentEndpoint.reloginRequested();
                // we are going to re-try this request
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            lastSuccessTm = actualTm;

            // Only the first valid response is posted to the endpoint as the start request's
            // reply. An error header there ends the feed before it is marked RUNNING.
            if (firstResponse) {
                firstResponse = false;
                parentEndpoint.putResponse(new PxResponse(responseHeader, startRequest));
                if (responseHeader.error()) {
                    // fail to read feed
                    break;
                }

                status = Status.RUNNING;
                generateEvent(EventAction.STARTED, null);
            }

            // This check comes after the first-response handling, so the start request still gets
            // its reply even when the payload is missing.
            if (returnNode == null) {
                LOG.error("Terminating feed, cannot parse XML response from server, missing return node");
                break;
            }

            // One PxFeed is built per server response, even when it holds no data elements.
            PxFeed feed = new PxFeed(feedID, startRequest, responseHeader);

            // getElementsByTagName returns every descendant data element in document order.
            NodeList dataNodes = returnNode.getElementsByTagName("data");
            Cisprik actualCisprik = null;

            for (int i = 0; i < dataNodes.getLength(); i++) {
                Element data = (Element)dataNodes.item(i);

                // The service code takes its version from the start request, and each record
                // consumes the next sequence number.
                PxFeedRecord record = new PxFeedRecord(
                        ServiceCode.fromWS(data.getAttribute("service")).withVersion(startRequest.serviceCode),
                        new Cisprik(data.getAttribute("cisprik")),
                        ++porcis,
                        data.getAttribute("created"),
                        data.getAttribute("subjectId")
                );

                feed.addRecord(record);

                // The first child of a data element is the service element. Each of its children
                // becomes a field keyed by local name, with the text right-trimmed.
                Element service = (Element)data.getFirstChild();
                if (service != null) {
                    NodeList fields = service.getChildNodes();
                    for (int j = 0; j < fields.getLength(); j++) {
                        Element field = (Element)fields.item(j);
                        record.putField(field.getLocalName(), rtrim(field.getTextContent()));
                    }
                }

                // only a non-zero cisprik is remembered
                if (record.cisprik.value() != 0) {
                    // After the loop this holds the last non-zero cisprik of the batch. A batch
                    // with only zero values leaves the position unchanged.
                    actualCisprik = record.cisprik;
                }
            }

            if (Trace.internalFeed(feedID)) {
                Trace.LOG.trace("Feed: " + feed.print());
            }
            // The position advances only after the consumer accepts the batch; a false return ends
            // the loop.
            if (!feedConsumer.put(feed)) { // consumer signaled STOP
                break;
            }

            if (actualCisprik != null) {
                lastReceivedCisprik = actualCisprik;
            }
        }

        if (firstResponse) {
            // we stopped feed before we could get any feed response
            // so we have no response yet, lets create a dummy one
            parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.COMM_ENDED), startRequest));
        }

        // Whenever the loop ends, the order is: status STOPPED, then the STOPPED event, then
        // consumer termination.
        status = Status.STOPPED;
        generateEvent(EventAction.STOPPED, null);
        feedConsumer.terminate();
    }

    /**
     * Builds a fresh namespace-aware DOM on each call. Its root reqName element is in the endpoint
     * namespace and holds one header with the cisprik and ks-mode attributes. The authenticator
     * then adds its data to that header.
     */
    private Document makeFeedRequest(Cisprik lastReceivedCisprik) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();

            Element root = doc.createElementNS(parentEndpoint.namespace, reqName);
            doc.appendChild(root);

            Element header = createHeader(doc, lastReceivedCisprik);
            root.appendChild(header);

            authenticator.requestHeader(header);

            return doc;
        } catch (ParserConfigurationException e) {
            // A configuration failure of the default factory is treated as impossible and rethrown
            // as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private Element createHeader(Document doc, Cisprik cisprik) {
        Element header = doc.createElement("PSE:header");
        header.setAttribute("cisprik", cisprik.toString());
        header.setAttribute("ks-mode", "true");
        return header;
    }

    /**
     * Same request shape as makeFeedRequest but without the ks-mode attribute. Here the
     * authenticator fills the header before it is attached to the root.
     */
    public Document createManualFeedRequest(Cisprik cisprik) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.newDocument();

            Element root = doc.createElementNS(parentEndpoint.namespace, reqName);
            doc.appendChild(root);

            Element header = doc.createElement("PSE:header");
            header.setAttribute("cisprik", cisprik.toString());

            authenticator.requestHeader(header);
            root.appendChild(header);

            return doc;
        } catch (ParserConfigurationException e) {
            throw new AssertionError(e);
        }

    }

    /**
     * One call with no retry: structural problems throw RuntimeException, and exceptions from
     * invoke propagate. Records get sequence number 0 and an unversioned service code, unlike
     * those built in run().
     */
    public List<PxFeedRecord> getFeedManual(Document request) {
        Source response = dispatch.invoke(new DOMSource(request));

        Node rootNode = XMLUtils.sourceToDom(response);
        if (rootNode == null) {
            throw new RuntimeException("Cannot parse response from server, missing rootNode");
        }

        Node responseNode = rootNode.getFirstChild();
        if (responseNode == null) {
            throw new RuntimeException("Cannot parse response from server, missing responseNode");
        }

        Element returnNode = (Element) responseNode.getFirstChild();
        Element headerNode = (Element) responseNode.getLastChild();

        if (headerNode == null) {
            throw new RuntimeException("Cannot parse response from server, missing headerNode");
        }

        if (returnNode == null) {
            throw new RuntimeException("Cannot parse response from server, missing returnNode");
        }

        List<PxFeedRecord> feedRecords = new ArrayList<>();

        NodeList dataNodes = returnNode.getElementsByTagName("data");

        for (int i = 0; i < dataNodes.getLength(); i++) {
            Element data = (Element)dataNodes.item(i);

            PxFeedRecord record = new PxFeedRecord(
                    ServiceCode.fromWS(data.getAttribute("service")),
                    new Cisprik(data.getAttribute("cisprik")),
                    0L,
                    data.getAttribute("created"),
                    data.getAttribute("subjectId")
            );

            feedRecords.add(record);

            Element service = (Element)data.getFirstChild();
            if (service != null) {
                NodeList fields = service.getChildNodes();
                for (int j = 0; j < fields.getLength(); j++) {
                    Element field = (Element)fields.item(j);
                    record.putField(field.getLocalName(), rtrim(field.getTextContent()));
                }
            }
        }
        return feedRecords;
    }
}
