package Util;

import IvUtil.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML documents from and to files, text and the local web application.
 * Parse errors are logged and give null.
 */
public class XmlUtil {
    static Document parse(InputSource in) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or external DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return dbf.newDocumentBuilder().parse(in);
        }
        catch (Exception e) {
            Log.logTrace(e);
            return null;
        }
    }

    public static Document fileToDom(File file) {
        return elrovex.dataserver.fileToDom(file);
    }

    public static Document stringToDom(String text) {
        return parse(new InputSource(new StringReader(text)));
    }

    /** The whole document as text, whitespace kept as it stands in the tree. */
    public static String domToString(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "no");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        }
        catch (Exception e) {
            Log.logTrace(e);
            return null;
        }
    }

    /** GET url and parse the reply; null when the server does not answer. */
    public static Document readRemoteXml(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return parse(new InputSource(in));
        }
        catch (Exception e) {
            Log.log("cannot read " + url + ": " + e);
            return null;
        }
    }

    /** POST the document to url and parse the reply; null on failure. */
    public static Document submitPostXml(URL url, Document doc) {
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(domToString(doc).getBytes("UTF-8"));
            }
            try (InputStream in = c.getInputStream()) {
                return parse(new InputSource(in));
            }
        }
        catch (Exception e) {
            Log.log("cannot post to " + url + ": " + e);
            return null;
        }
    }
}
