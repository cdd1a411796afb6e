/*
 * Keeps application settings in one process-wide map that is filled from two sources.
 * Application.init merges a map of values plus the system properties through setProperties, and
 * loadProperties parses XML config documents rooted at ESConfig. The parse walks ESIA and ESServer
 * sections and maps known element names to the key constants below, storing their text as strings.
 * An ESAccount element is stored as an object, and the ESIALog text sets up a file logger. The
 * typed getters all read through getProperty, which looks up the singleton's map with an optional
 * default.
 */
package ru.fenrebex.esia_digital_profile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.fenrebex.dpo.log.LogManager;
import ru.fenrebex.dpo.utils.StringUtils;
import ru.fenrebex.dpo.utils.TypeConverter;
import ru.fenrebex.dpo.utils.Utils;
import ru.fenrebex.esia_digital_profile.server.ResourceProvider;
import ru.fenrebex.exception.SystemException;

public class AppProperties {
    /**
     * Keys under which parsed values are stored; callers pass these same strings to the getters.
     */
    public static final String URL_SUCCESS_RESULT = "SuccessResult";
    public static final String URL_FAULT_RESULT = "FaultResult";
    public static final String TIMEOUT = "timeout";
    public static final String ES_ACCOUNT = "esAccount";
    public static final String CONNECTION_HOST = "ConnectionHost";
    public static final String CONNECTION_PORT = "ConnectionPort";
    public static final String MAX_CONNECTIONS = "MaxConnections";
    public static final String MAX_SESSION_DURATION = "MaxSessionDuration";

    private static AppProperties instance = null;

    /**
     * These maps translate XML element names into property keys for parseNodes. An element missing
     * from the map is logged and skipped.
     */
    private static Map<String, String> nodeNamesUrls = new HashMap<>();
    private static Map<String, String> nodeNamesEsia = new HashMap<>();

    static {
        // Timeout is the only element recognised under ESIA. For example, <Timeout>30</Timeout>
        // stores "timeout" → "30" as a string.
        nodeNamesEsia.put("Timeout", TIMEOUT);
        nodeNamesUrls.put("FaultResult",URL_FAULT_RESULT);
        nodeNamesUrls.put("SuccessResult",URL_SUCCESS_RESULT);
        nodeNamesUrls.put("ConnectionHost", CONNECTION_HOST);
        nodeNamesUrls.put("ConnectionPort", CONNECTION_PORT);

    }

    /**
     * Shared store written by both setProperties and the XML parsers. A later write under the same
     * key replaces the earlier value.
     */
    private Map<Object,Object> properties = new HashMap<>();

    /**
     * Lazy singleton; synchronization ensures concurrent first calls create only one instance.
     */
    public static synchronized AppProperties getInstance() {
        if (instance == null) {
            instance = new AppProperties();
        }
        return instance;
    }

    public Map<Object, Object> getProperties() {
        return properties;
    }

    /**
     * Merges into the existing map rather than replacing it, so keys loaded earlier survive unless
     * the same key is supplied.
     */
    public void setProperties(Map<Object,Object> props) {
        getProperties().putAll(props);
    }

    public final Object getProperty(Object name){
        return getProperty(name, null);
    }

    /**
     * Passes false as the default, so a missing key is converted from false rather than from null.
     */
    public Boolean getBooleanProperty(String name){
        return TypeConverter.getBoolean(getProperty(name, false));
    }

    public String getStringProperty(Object name){
        return StringUtils.toString(getProperty(name));
    }

    public Long getLongProperty(Object name){
        return TypeConverter.getLong(getProperty(name));
    }

    public Integer getIntProperty(Object name){
        return TypeConverter.getInteger(getProperty(name));
    }

    /**
     * Reads from the singleton's map rather than from this object, so every instance returns the
     * same result. A key mapped to null is treated as absent, and the default is returned.
     */
    public Object getProperty(Object name, Object defaultValue) {
        if (getInstance().getProperties() == null){
            throw new SystemException("Приложение не инициализировано");
        }

        Object value = getInstance().getProperties().get(name);

        return (value == null) ? defaultValue : value;
    }

    public void loadProperties(Collection<String> configs, ResourceProvider resourceProvider) throws ParserConfigurationException, IOException, SAXException {
        for (String config : configs) {
            // Each config is opened through the provider and closed by try-with-resources. A name
            // that yields no stream is skipped without error. Because every document writes into
            // one map, a key in a later config overrides one from an earlier config.
            try (InputStream ins = resourceProvider.getResourceAsStream(config)) {
                if (ins != null){
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // external entities are not resolved
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    // Also stops the parser from loading an external DTD named in the document.
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // A parse error propagates out of the loop, leaving the configs already read
                    // applied. The success line is logged only when every config was handled.
                    Document doc = db.parse(ins);
                    parsePropertiesDocument(doc);
                }
            }
        }
        Utils.log("Application properties was loaded successfully");
    }

    private void parsePropertiesDocument(Document doc){
        Element docElem = doc.getDocumentElement();
        // Any root element other than ESConfig rejects the whole document before anything is
        // stored.
        if (!docElem.getNodeName().equals("ESConfig")){
            throw new RuntimeException("Invalid root element");
        }
        NodeList nodes = docElem.getChildNodes();
        Node n;
        for (int i=0; i<nodes.getLength(); i++){
            n = nodes.item(i);
            // Skips children with no content. Whitespace text between elements has no children,
            // and an empty section element is ignored without a log line.
            if (n.getFirstChild() != null){
                switch (n.getNodeName()){
                    case "ESIA": parseNodes(nodeNamesEsia, n);
                        break;
                    case "ESServer": parseESServer(n);
                        break;
                    default:
                        Utils.log("Undefined element %s under %s", n.getNodeName(), docElem.getNodeName());
                }
            }
        }
    }

    private void parseESServer(Node node){
        NodeList nodes = node.getChildNodes();
        Node n;
        for (int i=0; i<nodes.getLength(); i++){
            n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE){
                switch (n.getNodeName()){
                    case "ESUrls":
                        parseNodes(nodeNamesUrls, n);
                        break;
                    case "ESLog": parseESLogPart(n);
                        break;
                    case "ESAccounts": parseESAccountsPart(n);
                        break;
                    // MaxConnections and MaxSessionDuration are stored as their raw text. Each
                    // must contain text, because an empty element has no first child and
                    // getFirstChild() returns null.
                    case "MaxConnections": properties.put(MAX_CONNECTIONS, n.getFirstChild().getNodeValue());
                        break;
                    case "MaxSessionDuration": properties.put(MAX_SESSION_DURATION, n.getFirstChild().getNodeValue());
                        break;
                    default:
                        Utils.log("ERROR: Undefined element %s under %s", n.getNodeName(), node.getNodeName());
                }
            }

        }

    }

    /**
     * Only ESIALog is recognised under ESLog. Its text is handed to initFileLogger of the
     * LogManager instance named EsiaLog.
     */
    private void parseESLogPart(Node node){
        NodeList nodes = node.getChildNodes();
        Node n;
        for (int i=0; i<nodes.getLength(); i++){
            n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE){
                if (n.getNodeName().equals("ESIALog")){
                    LogManager logManagerEsia = LogManager.getInstance("EsiaLog");
                    logManagerEsia.initFileLogger(n.getFirstChild().getNodeValue(), true);
                }else{
                    Utils.log("Undefined element %s under %s", n.getNodeName(), node.getNodeName());
                }
            }
        }
    }

    private void parseESAccountsPart(Node node){
        NodeList nodes = node.getChildNodes();
        Node n;
        for (int i=0; i<nodes.getLength(); i++){
            n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE){
                if (n.getNodeName().equals("ESAccount")){
                    // Every ESAccount element replaces the previous one under the single esAccount
                    // key, so with several accounts only the last one parsed is kept.
                    properties.put(ES_ACCOUNT, new ESAccount(n));
                }else{
                    Utils.log("Undefined element %s under %s", n.getNodeName(), node.getNodeName());
                }
            }
        }
    }

    /**
     * Copies the text of each known child element under its mapped key. For example, under ESUrls,
     * <ConnectionPort>8080</ConnectionPort> stores "ConnectionPort" → "8080". Each known element
     * must contain text.
     */
    private void parseNodes(Map<String, String> nodeNames, Node node){
        NodeList nodes = node.getChildNodes();
        Node n;
        for (int i=0; i<nodes.getLength(); i++){
            n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE){
                if (nodeNames.containsKey(n.getNodeName())){
                    properties.put(nodeNames.get(n.getNodeName()), n.getFirstChild().getNodeValue());
                }else{
                    Utils.log("Undefined element %s under %s", n.getNodeName(), node.getNodeName());
                }
            }
        }
    }

    /**
     * Holds the id, login and password attributes of one ESAccount element. The object is kept as
     * a property value and has no getters here.
     */
    private static class ESAccount{
        private String id, login, password;

        public ESAccount(Node node) {
            NamedNodeMap nodes = node.getAttributes();
            Node n;
            for (int i=0; i<nodes.getLength(); i++){
                n = nodes.item(i);
                // Attributes not named id, login or password are logged and ignored. A missing
                // attribute leaves its field null.
                if (n.getNodeType() == Node.ATTRIBUTE_NODE){
                    switch (n.getNodeName()){
                        case "id": id = n.getNodeValue();
                            break;
                        case "login": login = n.getNodeValue();
                            break;
                        case "password": password = n.getNodeValue();
                            break;
                        default:
                            Utils.log("Undefined element %s under %s", n.getNodeName(), node.getNodeName());
                    }
                }
            }
        }
    }
}
