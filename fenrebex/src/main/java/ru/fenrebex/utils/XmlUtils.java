/*
 * Creates empty DOM documents, marshals JAXB elements into them and serialises a DOM to a stream
 * or a UTF-8 string. marshall starts from createDocumentSafe and a marshaller built for the
 * declared type plus any extra bound classes. The resulting Document can then go to xmlToString or
 * writeXML.
 */
package ru.fenrebex.utils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.fenrebex.exception.SystemException;

public class XmlUtils {

    public static Document createDocumentSafe() {
        try {
            return createDocument(null);
        } catch (ParserConfigurationException e) {
            // Turns the checked parser configuration exception into the unchecked SystemException,
            // so callers need no throws clause.
            throw new SystemException(e);
        }

    }

    public static Document createDocument(String rootElement) throws ParserConfigurationException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        // A null name yields a document with no root element, which is the form marshall passes in
        // to receive the marshalled root.
        if (rootElement != null) {
            Element rootElem = doc.createElement(rootElement);
            doc.appendChild(rootElem);
        }
        return doc;
    }

    @SuppressWarnings("unchecked")
    public static <T> Document marshall(Class<T> declaredType, JAXBElement<T> value, Class... boundedClasses) throws JAXBException {
        final Document result = createDocumentSafe();
        // A new JAXBContext is created on each call, so repeated marshalling pays for context
        // creation every time.
        createMarshaller(declaredType, boundedClasses).marshal(value, result);
        return result;
    }

    private static <T> Marshaller createMarshaller(Class<T> declaredType, Class... boundedClasses)
            throws JAXBException {
        final Marshaller marshaller;
        // A null first element counts as no extra classes, and the remaining entries are then
        // ignored. Otherwise the context gets the declared type at index 0 followed by the extras,
        // so A with {B, C} gives {A, B, C}.
        if (boundedClasses == null || boundedClasses.length == 0 || boundedClasses[0] == null) {
            marshaller = JAXBContext.newInstance(declaredType).createMarshaller();
        } else {
            Class[] classes = new Class[boundedClasses.length + 1];
            classes[0] = declaredType;
            System.arraycopy(boundedClasses, 0, classes, 1, boundedClasses.length);
            marshaller = JAXBContext.newInstance(classes).createMarshaller();
        }
        return marshaller;
    }

    public static String xmlToString(Document doc) throws TransformerException, UnsupportedEncodingException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeXML(doc, os);
        // The collected bytes are decoded as UTF-8, the default encoding of the transformer's XML
        // output.
        return os.toString("UTF-8");
    }

    public static void writeXML(Document doc, OutputStream os) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        // newTransformer with no stylesheet is an identity transform, copying the DOM to the
        // stream with default output settings.
        Transformer trans = tf.newTransformer();
        trans.transform(new DOMSource(doc), new StreamResult(os));
    }

}
