/*
 * Sends SOAP payload requests to one endpoint through three dispatches created in init: one for
 * general requests, one for feeds and one for authentication. Each gets the authenticator's SSL
 * settings and its own timeout, and init must run first because all three fields stay null until
 * then. A request becomes a DOM document whose root is named after the service code. That root
 * holds a header with cisprik, ks-mode and the session ID, plus an optional dataIn element with
 * the fields. After sending, transport and XML failures are mapped to Nako error codes, an invalid
 * session triggers one re-login and retry, and the reply is parsed into records. ApiBuilder uses
 * the same path to fetch the service, input-field and output-field lists that form the API
 * definition.
 */
package cz.px.ks.remote.postgres;

import cz.px.ks.XMLUtils;
import cz.px.ks.config.Config;
import cz.px.ks.config.Trace;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.InputFieldDefinition;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.FeedReader;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Message;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Represents a PSE or CDCP API endpoint accessed over web services.
 */
public class PgEndpoint extends ApiEndpoint {
    private static final Logger LOG = LogManager.getLogger(PgEndpoint.class);

    /**
     * This dispatch carries ordinary service requests, including the API-definition queries. Feeds
     * and login/logout use the other two.
     */
    private Dispatch<Source> dispatch;
    private Dispatch<Source> dispatchAuth;
    private Dispatch<Source> dispatchFeed;
    private final String localServiceName;

    public PgEndpoint(String namespace, String serviceName, EndpointPart endpointPart) {
        super(namespace, endpointPart);
        this.localServiceName = serviceName;
    }

    @Override
    public void init(Authenticator authenticator, String host, Config config) {
        this.authenticator = authenticator;
        QName serviceName = new QName(namespace, localServiceName);
        Service service = Service.create(serviceName);

        QName portName = new QName(namespace, localServiceName + "PortType");
        // This URI is the SOAP 1.1 over HTTP binding, and host serves as the port's endpoint
        // address.
        service.addPort(portName, "http://schemas.xmlsoap.org/wsdl/soap/http", host);
        dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
        dispatchFeed = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
        dispatchAuth = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
        // The authenticator is bound to dispatchAuth here, which also resets its session to empty.
        authenticator.setAuthDispatch(dispatchAuth);
        authenticator.setupDispatchSSL(List.of(dispatch, dispatchFeed, dispatchAuth));
        setupHttpTimeout(dispatch, config.httpTimeoutRequestSeconds());
        setupHttpTimeout(dispatchFeed, config.httpTimeoutFeedSeconds());
        // The auth dispatch uses the fixed value 30 rather than a value from config.
        setupHttpTimeout(dispatchAuth, 30);
    }

    @Override
    public boolean checkLogin() {
        try {
            // Because logout sits in finally, it is attempted whether login returns true, returns
            // false or throws. The result is the login outcome.
            return login();
        } finally {
            logout();
        }
    }

    /**
     * This endpoint does nothing on ping.
     */
    @Override
    public void ping() {
    }

    @Override
    protected FeedReader createFeedReader(FeedKind kind, FeedConsumerFactory feedConsumerFactory) {
        var feedID = FeedID.of(endpointPart, kind);
        // The feed reader gets dispatchFeed, so feed traffic runs under the feed timeout from
        // config.
        return new PgFeedReader(feedID, authenticator, dispatchFeed, this,
                feedConsumerFactory.create(feedID));
    }

    @Override
    public Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception {
        Map<ServiceCode, ServiceDefinition> api = new ApiBuilder().build();
        LOG.info("API construction done");
        return api;
    }

    private Element createHeader(Document doc, Cisprik cisprik) {
        // The header element is created without a namespace; "PSE:" is only part of its name.
        Element header = doc.createElement("PSE:header");
        header.setAttribute("cisprik", cisprik.toString());
        header.setAttribute("ks-mode", "true");
        // This throws IllegalStateException when no session is active.
        authenticator.requestHeader(header);
        return header;
    }

    private Document makeRequest(ServiceCode serviceCode, Cisprik cisprik,
            LinkedHashMap<String, String> fields) {
        // When fields is null, the request has no params, so no dataIn element is written.
        return makeRequest(new PxRequest(cisprik, serviceCode, null,
                fields == null ? null : new PxRecord(fields)));
    }

    private Document makeRequest(PxRequest req) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            // Only the root element is bound to the namespace, and its name is "PSE:" followed by
            // the service code's forWS form.
            Element root = doc.createElementNS(namespace, "PSE:" + req.serviceCode.forWS());
            doc.appendChild(root);

            // The header is appended first and stays the root's first child, which the retry in
            // sendRequest relies on.
            Element header = createHeader(doc, req.cisprik);
            root.appendChild(header);

            if (req.params != null) {
                Element params = doc.createElement("PSE:dataIn");
                root.appendChild(params);
                req.params.forEach((k, v) -> {
                    XMLUtils.addFieldToElement(params, "PSE:" + k, v);
                });
            }
            return doc;
        } catch (ParserConfigurationException e) {
            // The default factory with namespace awareness is expected to always build, so this
            // failure is treated as impossible.
            throw new AssertionError(e); // never
        }
    }

    @Override
    public PxResponse sendRequest(PxRequest req) {
        return sendRequest(makeRequest(req), req);
    }

    private PxResponse sendRequest(Document request, PxRequest req) {
        PxResponse resp = sendRequestInternal(request, req);

        // Retries exactly once. The request is rebuilt rather than resent because the old document
        // still carries the previous session ID in its header; an API-definition request (null
        // req) has nothing to rebuild from, so its header gets the new session ID instead.
        if (Nako.INVALID_SESSION.code.equals(resp.header.nako())) {
            LOG.warn("Invalid session, re-login ...");
            if (!login()) {
                LOG.warn("Re-login failed");
                // The original invalid-session reply is replaced by a LOGIN_FAILED error for the
                // same request.
                resp = new PxResponse(new PxErrorHeader(Nako.LOGIN_FAILED), req);
            } else {
                LOG.info("Re-login ok");
                if (req == null) {
                    // The header is the root's first child, as makeRequest appended it before
                    // dataIn. This overwrites its sessionid attribute in place.
                    authenticator.requestHeader((Element) request.getDocumentElement().getFirstChild());
                }
                resp = sendRequestInternal(req == null ? request : makeRequest(req), req);
            }
        }

        // API-definition requests (null req) produce no user message.
        if (req != null) {
            String msg = Message.format("info_received", req.serviceCode.toShortString(),
                    endpointPart.name(), req.cisprik, resp.header.nako(), resp.header.text());
            LOG.info(msg);
            putMessage(new Message(msg));
        }

        return resp;
    }

    private PxResponse sendRequestInternal(Document request, PxRequest req) {
        Source response;
        try {
            response = dispatch.invoke(new DOMSource(request));
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "-no message-";
            String reqStr = req != null ? req.toString() : "-null-";
            LOG.error("Exception when sending request: " + reqStr + ", message: " + msg);
            // An exception message mentioning SAXParseException maps to REQUEST_ENCODING. Every
            // other send failure maps to SEND_ERROR.
            if (msg.contains("SAXParseException")) {
                return new PxResponse(new PxErrorHeader(Nako.REQUEST_ENCODING), req);
            }
            return new PxResponse(new PxErrorHeader(Nako.SEND_ERROR), req);
        }

        Node rootNode = XMLUtils.sourceToDom(response);
        if (rootNode == null) {
            return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
        }

        // The expected shape is root, then a response element whose first child holds the returned
        // data and whose last child is the header.
        Node responseNode = rootNode.getFirstChild();
        if (responseNode == null) {
            LOG.error("XML error - response node is missing");
            return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
        }

        Element returnNode = (Element) responseNode.getFirstChild();
        Element headerNode = (Element) responseNode.getLastChild();
        if (headerNode == null || !headerNode.getLocalName().equals("header")) {
            LOG.error("XML error - header node is missing");
            return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
        }

        PgResponseHeader responseHeader = PgResponseHeader.fromElement(headerNode);
        PxResponse pxResponse = new PxResponse(responseHeader, req);
        // Records are read only when the header reports a positive count. A count of zero returns
        // just the header, even if data is present.
        if (responseHeader.count() > 0) {
            if (returnNode == null) {
                LOG.error("XML error - return node is missing");
                return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
            }
            NodeList nl = returnNode.getChildNodes();
            // Each child of the return node becomes one record, keyed by its child elements' local
            // names. For example, an item with children A="1" and B=" x " yields the record
            // {A="1", B="x"}.
            for (int i = 0; i < nl.getLength(); i++) {
                PxRecord record = new PxRecord();
                pxResponse.addRecord(record);
                // A return node holding a single text node with a count of 1 gives one record
                // whose only field has the key "" and the trimmed text.
                if (nl.getLength() == 1 && responseHeader.count() == 1
                        && nl.item(0) instanceof Text) {
                    // pure text response
                    record.putField("", trim(nl.item(0).getTextContent()));
                    return pxResponse;
                }
                Element d = (Element) nl.item(i);
                NodeList fields = d.getChildNodes();
                for (int j = 0; j < fields.getLength(); j++) {
                    Element field = (Element) fields.item(j);
                    record.putField(field.getLocalName(), trim(field.getTextContent()));
                }
            }
        }

        return pxResponse;
    }

    private static String trim(String s) {
        // Missing text becomes "", so every stored field value is non-null.
        return s == null ? "" : s.trim();
    }

    /**
     * Loads API definition from the server, returns Map<code,definition>
     */
    private class ApiBuilder {
        /**
         * Builders are keyed by the raw KODSLU string, which is the same key findServiceBuilder
         * looks up.
         */
        private final Map<String, ServiceDefinition.Builder> services = new HashMap<>();

        private Map<ServiceCode, ServiceDefinition> build() throws Exception {
            LinkedHashMap<String, String> m = new LinkedHashMap<>();
            // The same single LANG=CZ parameter map is sent with all three definition requests.
            m.put("LANG", "CZ");

            // The service list must be processed first, because the two field lists only attach to
            // builders created here. Fields whose KODSLU is not yet known are dropped.
            processServicesResponse(sendRequest(makeRequest(new ServiceCode(40396L), Cisprik.ZERO,
                    m), null));

            processFieldsResponse(sendRequest(makeRequest(new ServiceCode(40397L), Cisprik.ZERO, m),
                    null), this::inputField);

            processFieldsResponse(sendRequest(makeRequest(new ServiceCode(40399L), Cisprik.ZERO, m),
                    null), this::outputField);

            return createResult();
        }

        private Map<ServiceCode, ServiceDefinition> createResult() {
            Map<ServiceCode, ServiceDefinition> result = new HashMap<>();
            // The result is keyed by each built definition's ServiceCode, so two builders yielding
            // the same code keep only the last.
            for (ServiceDefinition.Builder builder : services.values()) {
                ServiceDefinition def = builder.build();
                result.put(def.serviceCode(), def);
            }
            return result;
        }

        private Optional<ServiceDefinition.Builder> findServiceBuilder(PxRecord r) {
            String kodslu = r.getMandatoryField("KODSLU");
            ServiceDefinition.Builder b = services.get(kodslu);
            if (b == null) {
                LOG.debug("Ignoring field, no matching service found: " + kodslu);
            }
            return Optional.ofNullable(b);
        }

        private void processServicesResponse(PxResponse resp) throws Exception {
            if (Trace.start) {
                Trace.LOG.trace("API PSE: " + resp.print());
            }

            // Any error header aborts the whole build with an exception carrying the Nako code.
            if (resp.header.error()) {
                throw new Exception(Message.getWith("error_get_api", resp.header.nako()));
            }

            for (PxRecord r : resp) {
                String kodslu = r.getMandatoryField("KODSLU");

                ServiceDefinition.Builder b = new ServiceDefinition.Builder(ServiceCode.from(kodslu),
                        PgEndpoint.this);
                // Only VSTUPNI exactly "1" sets a simple return value; every other value clears
                // it.
                b.setSimpleReturnValue("1".equals(r.getMandatoryField("VSTUPNI")));
                // A repeated KODSLU replaces the earlier builder, together with anything that
                // builder held.
                services.put(kodslu, b);
            }
        }

        private void processFieldsResponse(PxResponse resp,
                BiConsumer<ServiceDefinition.Builder, PxRecord> consumer) throws Exception {
            if (Trace.start) {
                Trace.LOG.trace("API PSE: " + resp.print());
            }

            if (resp.header.error()) {
                throw new Exception(Message.getWith("error_get_api", resp.header.nako()));
            }

            for (PxRecord r : resp) {
                findServiceBuilder(r).ifPresent(b -> consumer.accept(b, r));
            }
        }

        private void inputField(ServiceDefinition.Builder b, PxRecord r) {
            // For feed services, records from the input-field list are stored as output fields.
            if (b.isFeedService()) {
                outputField(b, r);
                return;
            }
            b.addInputField(new InputFieldDefinition(r.getMandatoryField("JMENO"),
                    Integer.parseInt(r.getMandatoryField("PORADI")), createFieldType(r),
                    isOptional(r.getMandatoryField("OBLIG"))));
        }

        private void outputField(ServiceDefinition.Builder b, PxRecord r) {
            // JMENO supplies both the first and the third constructor argument.
            b.addOutputField(new OutputFieldDefinition(r.getMandatoryField("JMENO"),
                    Integer.parseInt(r.getMandatoryField("PORADI")), r.getMandatoryField("JMENO"),
                    createFieldType(r), isOptional(r.getMandatoryField("OBLIG"))));
        }

        private FieldType createFieldType(PxRecord r) {
            // A non-numeric DELKA or DESMIS throws NumberFormatException, which propagates out of
            // build.
            return FieldType.create(r.getMandatoryField("TYP"),
                    Integer.parseInt(r.getMandatoryField("DELKA")),
                    Integer.parseInt(r.getMandatoryField("DESMIS")));
        }

        private boolean isOptional(String s) {
            // "N" or "false", in any letter case, means optional. Every other value, such as "Y",
            // means mandatory.
            return "N".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
        }
    }

    @Override
    public Dispatch<Source> getFeedDispatch() {
        // This returns null until init has run.
        return dispatchFeed;
    }
}
