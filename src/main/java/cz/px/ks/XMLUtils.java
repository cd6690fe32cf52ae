package cz.px.ks;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * DOM helpers for the web-service payloads.
 */
public class XMLUtils {

    private static final Logger LOG = LogManager.getLogger(XMLUtils.class);

    /** Namespace-aware document of the source; null when it cannot be parsed. */
    public static Document sourceToDom(Source source) {
        try {
            StringWriter w = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(w));
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(w.toString())));
        }
        catch (Exception e) {
            LOG.error("Cannot parse XML: " + e.getMessage());
            return null;
        }
    }

    /** Appends an element with the given name and text to parent. */
    public static void addFieldToElement(Element parent, String name, String value) {
        Element e = parent.getOwnerDocument().createElement(name);
        e.setTextContent(value);
        parent.appendChild(e);
    }
}
