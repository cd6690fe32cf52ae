/*
 * STAND-IN for the PSE and CDCP web-service servers, which cannot be had here. It is not the real
 * server: one small JDK-only program that answers the SOAP 1.1 payloads KS sends, on one port,
 * /pse-ws for API version 10001 and /cdcp-ws for 15001. Users come from stubs/users.txt, the
 * service definitions from stubs/services.txt; orders, feeds and sessions live in memory.
 *
 * Start: java stubs/KsStub.java [port]   (default 8088, run from the project root)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KsStub {

    /** Longest wait of a feed request in KS mode, in milliseconds. */
    static final long FEED_WAIT = 5000;

    record Field(String name, int poradi, String typ, int delka, int desmis, String oblig) { }

    static class Service {
        final int code;
        final boolean simple;
        final List<Field> in = new ArrayList<>();
        final List<Field> out = new ArrayList<>();

        Service(int code, boolean simple) {
            this.code = code;
            this.simple = simple;
        }
    }

    /** One record of a feed: its position, service, fields and the user it concerns. */
    record FeedRecord(long cisprik, int service, String subject, String created, Map<String, String> fields) { }

    /** A feed: records in position order; waiting readers are woken by add and interrupt. */
    static class Feed {
        final List<FeedRecord> records = new ArrayList<>();
        final Set<String> interrupts = new HashSet<>();

        synchronized void add(int service, String subject, Map<String, String> fields) {
            records.add(new FeedRecord(records.size() + 1, service, subject, LocalDateTime.now().toString(), fields));
            notifyAll();
        }

        /** Records after cisprik; in KS mode waits a while for one unless interrupted. */
        synchronized List<FeedRecord> after(long cisprik, boolean wait, String session) throws InterruptedException {
            long end = System.currentTimeMillis() + FEED_WAIT;
            interrupts.remove(session);
            while (wait && records.size() <= cisprik && !interrupts.contains(session)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                wait(left);
            }
            interrupts.remove(session);
            return new ArrayList<>(records.subList((int) Math.min(cisprik, records.size()), records.size()));
        }

        synchronized void interrupt(String session) {
            interrupts.add(session);
            notifyAll();
        }
    }

    /** One server: its API version, orders and feeds. */
    static class Server {
        final int version;
        final List<Map<String, String>> orders = new ArrayList<>();
        final Feed general = new Feed();
        final Map<String, Feed> privateFeeds = new ConcurrentHashMap<>();
        long lastId;

        Server(int version) {
            this.version = version;
        }

        Feed privateFeed(String user) {
            return privateFeeds.computeIfAbsent(user, u -> new Feed());
        }
    }

    static final Map<Integer, Service> SERVICES = new LinkedHashMap<>();
    static final Map<String, String> USERS = new ConcurrentHashMap<>();
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of("stubs");
        for (String line : Files.readAllLines(dir.resolve("users.txt"))) {
            String[] p = line.trim().split("\\s+");
            if (p.length == 2 && !p[0].startsWith("#"))
                USERS.put(p[0], p[1]);
        }
        for (String line : Files.readAllLines(dir.resolve("services.txt"))) {
            String[] p = line.trim().split("\\s+");
            if (p[0].equals("service"))
                SERVICES.put(Integer.parseInt(p[1]), new Service(Integer.parseInt(p[1]), p[2].equals("1")));
            else if (p[0].equals("in") || p[0].equals("out")) {
                Service s = SERVICES.get(Integer.parseInt(p[1]));
                Field f = new Field(p[2], Integer.parseInt(p[3]), p[4], Integer.parseInt(p[5]), Integer.parseInt(p[6]), p[7]);
                (p[0].equals("in") ? s.in : s.out).add(f);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        Server pse = new Server(10001);
        Server cdcp = new Server(15001);
        http.createContext("/pse-ws", ex -> handle(ex, pse));
        http.createContext("/cdcp-ws", ex -> handle(ex, cdcp));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("KS stand-in server listening on http://localhost:" + port + " (/pse-ws, /cdcp-ws)");
    }

    static void handle(HttpExchange ex, Server server) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(in);
            Element payload = firstElement(firstElement(doc.getDocumentElement(), "Body"), null);
            String ns = payload.getNamespaceURI() == null ? "" : payload.getNamespaceURI();
            String answer = dispatch(server, payload);
            body = "<" + payload.getLocalName() + "Response xmlns=\"" + esc(ns) + "\">" + answer
                    + "</" + payload.getLocalName() + "Response>";
        }
        catch (Exception e) {
            status = 500;
            body = "<S:Fault><faultcode>S:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></S:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<S:Body>" + body + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one payload; returns the content of its response element. */
    static String dispatch(Server server, Element payload) throws Exception {
        String op = payload.getLocalName();
        switch (op) {
            case "login": {
                String user = text(payload, "username");
                String sid = "";
                if (USERS.containsKey(user) && USERS.get(user).equals(text(payload, "password"))) {
                    sid = UUID.randomUUID().toString();
                    SESSIONS.put(sid, user);
                }
                return "<return>" + sid + "</return>";
            }
            case "logout":
                SESSIONS.remove(text(payload, "sessionid"));
                return "<return>OK</return>";
            case "interruptFeed":
                server.general.interrupt(text(payload, "sessionid"));
                return "<return>OK</return>";
            case "interruptFeedPrivate": {
                String sid = text(payload, "sessionid");
                String user = SESSIONS.get(sid);
                if (user != null)
                    server.privateFeed(user).interrupt(sid);
                return "<return>OK</return>";
            }
            default:
        }
        Element header = firstElement(payload, "header");
        String sid = header == null ? "" : header.getAttribute("sessionid");
        String user = SESSIONS.get(sid);
        if (user == null)
            return "<return/>" + header("9001", "Invalid session", 0);
        if (op.equals("getFeed") || op.equals("getFeedPrivate")) {
            Feed feed = op.equals("getFeed") ? server.general : server.privateFeed(user);
            long cisprik = header.getAttribute("cisprik").isBlank() ? 0 : Long.parseLong(header.getAttribute("cisprik"));
            List<FeedRecord> records = feed.after(cisprik, "true".equals(header.getAttribute("ks-mode")), sid);
            StringBuilder b = new StringBuilder("<return>");
            for (FeedRecord r : records) {
                String name = String.format("S%05d", r.service());
                b.append("<data service=\"").append(name).append("\" cisprik=\"").append(r.cisprik())
                        .append("\" created=\"").append(r.created()).append("\" subjectId=\"").append(esc(r.subject()))
                        .append("\">").append(element(name, fields(r.fields()))).append("</data>");
            }
            return b.append("</return>").append(header("0000", "OK", records.size())).toString();
        }
        if (!op.startsWith("S"))
            throw new IllegalArgumentException("Unknown operation " + op);
        Service service = SERVICES.get(Integer.parseInt(op.substring(1)));
        if (service == null)
            return "<return/>" + header("0100", "Unknown service " + op, 0);
        Map<String, String> in = new LinkedHashMap<>();
        Element dataIn = firstElement(payload, "dataIn");
        for (Node n = dataIn == null ? null : dataIn.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                in.put(n.getLocalName(), n.getTextContent().trim());
        }
        for (Field f : service.in) {
            if (f.oblig().equals("A") && in.getOrDefault(f.name(), "").isEmpty())
                return "<return/>" + header("0101", "Missing field " + f.name(), 0);
        }
        synchronized (server) {
            return serve(server, service, user, in);
        }
    }

    static String serve(Server server, Service service, String user, Map<String, String> in) {
        List<Map<String, String>> rows = new ArrayList<>();
        switch (service.code) {
            case 40396:
                for (Service s : SERVICES.values())
                    rows.add(Map.of("KODSLU", code(server, s.code), "VSTUPNI", s.simple ? "1" : "0"));
                break;
            case 40397:
            case 40399:
                for (Service s : SERVICES.values()) {
                    for (Field f : service.code == 40397 ? s.in : s.out) {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("KODSLU", code(server, s.code));
                        row.put("JMENO", f.name());
                        row.put("PORADI", Integer.toString(f.poradi()));
                        row.put("TYP", f.typ());
                        row.put("DELKA", Integer.toString(f.delka()));
                        row.put("DESMIS", Integer.toString(f.desmis()));
                        row.put("OBLIG", f.oblig());
                        rows.add(row);
                    }
                }
                break;
            case 50101:
                return order(server, user, in);
            case 50102:
                for (Map<String, String> o : server.orders) {
                    if (in.getOrDefault("SYMBOL", "").isEmpty() || in.get("SYMBOL").equals(o.get("SYMBOL")))
                        rows.add(o);
                }
                break;
            case 90102: {
                long id = ++server.lastId;
                boolean ok = USERS.get(user).equals(in.get("OPWD"));
                if (ok)
                    USERS.put(user, in.get("PWD"));
                server.general.add(10102, user, Map.of("ARID", Long.toString(id), "KRBC", ok ? "21" : "22"));
                return "<return>" + id + "</return>" + header("0000", "OK", 1);
            }
            default:
                // Start (40003), feed control and the other services answer OK with no data.
        }
        StringBuilder b = new StringBuilder("<return>");
        rows.forEach(r -> b.append(element("row", fields(r))));
        return b.append("</return>").append(header("0000", "OK", rows.size())).toString();
    }

    /** Stores a valid order, announces it in the general and the user's private feed. */
    static String order(Server server, String user, Map<String, String> in) {
        BigDecimal mnoz;
        BigDecimal cena;
        try {
            mnoz = new BigDecimal(in.get("MNOZ"));
            cena = new BigDecimal(in.get("CENA"));
        }
        catch (NumberFormatException e) {
            return "<return/>" + header("0201", "Not a number", 0);
        }
        if (mnoz.signum() <= 0 || cena.signum() <= 0)
            return "<return/>" + header("0202", "Quantity and price must be positive", 0);
        if (!in.get("STRANA").equals("B") && !in.get("STRANA").equals("S"))
            return "<return/>" + header("0203", "Side must be B or S", 0);
        long id = ++server.lastId;
        Map<String, String> o = new LinkedHashMap<>();
        o.put("ID", Long.toString(id));
        o.put("SYMBOL", in.get("SYMBOL"));
        o.put("STRANA", in.get("STRANA"));
        o.put("MNOZ", mnoz.toPlainString());
        o.put("CENA", cena.toPlainString());
        o.put("DATUM", LocalDate.now().toString());
        o.put("VYTVOR", LocalDateTime.now().toString());
        o.put("POZN", in.getOrDefault("POZN", ""));
        server.orders.add(o);
        Map<String, String> g = new LinkedHashMap<>(o);
        g.remove("DATUM");
        g.remove("POZN");
        server.general.add(10501, user, g);
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ID", o.get("ID"));
        p.put("SYMBOL", o.get("SYMBOL"));
        p.put("MNOZ", o.get("MNOZ"));
        p.put("CENA", o.get("CENA"));
        p.put("STAV", "A");
        server.privateFeed(user).add(20501, user, p);
        return "<return>" + id + "</return>" + header("0000", "OK", 1);
    }

    static String code(Server server, int code) {
        return Long.toString(server.version * 100000L + code);
    }

    static String header(String nako, String text, int count) {
        return "<header nako=\"" + nako + "\" text=\"" + esc(text) + "\" count=\"" + count + "\"/>";
    }

    static String fields(Map<String, String> fields) {
        StringBuilder b = new StringBuilder();
        fields.forEach((k, v) -> b.append(element(k, esc(v))));
        return b.toString();
    }

    static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    static String text(Element parent, String localName) {
        Element e = firstElement(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
