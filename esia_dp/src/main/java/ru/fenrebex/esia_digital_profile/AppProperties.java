/*
 * Reads XML configuration files into one shared map of named settings and a map of signing keys.
 * loadProperties first sets three crypto system properties to defaults, then parses each config in
 * turn. The children of the ESConfig root are sent by element name to parsers. These copy text
 * through a name table, build ESKey or ESAccount objects from attributes, start the file logger,
 * or overwrite those system properties. Later files overwrite earlier values stored under the same
 * key. Readers use getProperty and its typed variants, which read the singleton's map, and
 * checkUser tests a login against the loaded account.
 */
package ru.fenrebex.esia_digital_profile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.fenrebex.dpo.log.LogManager;
import ru.fenrebex.esia_digital_profile.server.ResourceProvider;
import ru.fenrebex.esia_digital_profile.signature.KeyInfoContainer;
import ru.fenrebex.esia_digital_profile.utils.MessageDigestTool;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.ApplicationConsts;
import ru.fenrebex.utils.StringUtils;
import ru.fenrebex.utils.TypeConverter;

/**
 * Класс свойств приложения
 */
public class AppProperties {

    public static final String DEFAULT_CONFIG_FILENAME = "EsiaServerConfig.xml";

    /**
     * Defaults written to system properties at the start of every loadProperties call. An ESKeyDir
     * element may then replace the store type and provider.
     */
    public static final String KEYSTORE_TYPE = "Registry";
    public static final String SIGN_ALGORITHM = "2012_256";
    public static final String PROVIDER_JCSP = "JCSP";


    public static final String DB_TYPE_IS = "DB_IS";

    /**
     * The only ids parseKeysPart accepts for an ESIAKey element. Any other id aborts loading.
     */
    public static final String KEY_TYPE_IS = "REQUEST";
    public static final String KEY_TYPE_ESIA = "CHECK";


    /**
     * AuthServiceURL
     */
    public static final String AUTH_SERVICE_URL = "authServiceURL";

    /**
     * MarkerServiceURL
     */
    public static final String MARKER_SERVICE_URL = "markerServiceURL";

    /**
     * UserDataServiceURL
     */
    public static final String USER_DATA_SERVICE_URL = "userDataServiceURL";

    /**
     * ClientSystemId
     */
    public static final String CLIENT_SYSTEM_ID = "clientSystemId";

    /**
     * Timeout
     */
    public static final String TIMEOUT = "timeout";

    /**
     * Redirect_uri
     */
    public static final String REDIRECT_URI = "redirectUri";

    /**
     * Scope
     */
    public static final String SCOPE = "scope";

    /**
     * Mnemonic
     */
    public static final String MNEMONIC = "mnemonic";

    /**
     * ClientCertificateHash
     */
    public static final String CLIENT_CERTIFICATE_HASH = "ClientCertificateHash";

    /**
     * PermissionsFile
     */
    public static final String PERMISSIONS_FILE = "PermissionsFile";

    /**
     * VerifySignature
     */
    public static final String VERIFY_SIGNATURE = "VerifySignature";
    public static final String KEY_DIR = "keyDir";
    /**
     * esAccount
     */
    public static final String ES_ACCOUNT = "esAccount";


    /**
     * ESKeyDir
     */
    public static final String ES_KEY_DIR = "ESKeyDir";

    /**
     * KeyContainerType
     */
    public static final String KEY_CONTAINER_TYPE = "KeyContainerType";

    /**
     * CryptoType
     */
    public static final String CRYPTO_TYPE = "CryptoType";

    /**
     * ConnectionHost
     */
    public static final String CONNECTION_HOST = "ConnectionHost";

    /** ConnectionPort */
    public static final String CONNECTION_PORT = "ConnectionPort";

    /** ConnectionTimeout*/
    public static final String CONNECTION_TIMEOUT = "ConnectionTimeout";

    /** MaxConnections*/
    public static final String MAX_CONNECTIONS = "MaxConnections";

    private static final Logger LOG = LoggerFactory.getLogger(AppProperties.class);


    private static AppProperties instance = null;

    /**
     * These tables map an element name in the config to its key in the properties map. Names not
     * in a table are logged and skipped. Example: the text of Redirect_uri is stored under
     * redirectUri.
     */
    private static Map<String, String> nodeNamesEsia = new HashMap<>();
    private static Map<String, String> nodeNamesUrls = new HashMap<>();


    /**
     * Synchronized so that concurrent first calls create one instance. The instance starts empty
     * and is filled only by loadProperties or the setters.
     */
    public static synchronized AppProperties getInstance() {
        if (instance == null) {
            instance = new AppProperties();
        }
        return instance;
    }

    static {
        nodeNamesEsia.put("AuthServiceURL", AUTH_SERVICE_URL);
        nodeNamesEsia.put("MarkerServiceURL", MARKER_SERVICE_URL);
        nodeNamesEsia.put("UserDataServiceURL", USER_DATA_SERVICE_URL);
        nodeNamesEsia.put("ClientSystemId", CLIENT_SYSTEM_ID);
        nodeNamesEsia.put("Timeout", TIMEOUT);
        nodeNamesEsia.put("Redirect_uri", REDIRECT_URI);
        nodeNamesEsia.put("Scope", SCOPE);
        nodeNamesEsia.put("Mnemonic", MNEMONIC);
        nodeNamesEsia.put("ClientCertificateHash", CLIENT_CERTIFICATE_HASH);

        // ESUrls accepts only these two elements.
        nodeNamesUrls.put("ConnectionHost", CONNECTION_HOST);
        nodeNamesUrls.put("ConnectionPort", CONNECTION_PORT);
    }

    /**
     * Maps a key id (REQUEST or CHECK) to its container details. Only keys whose isActive is true
     * are put here, and a second key with the same id replaces the first.
     */
    public Map<String, KeyInfoContainer> ES_KEYS = new HashMap<>();

    /**
     * Keys are this class's name constants and the database keys of ApplicationConsts. Values
     * taken from the XML are raw strings that the typed getters convert on read. The ESAccount
     * entry holds an ESAccount object.
     */
    private Map<Object, Object> properties = new HashMap<>();

    public Map<Object, Object> getProperties() {
        return properties;
    }

    /**
     * Merges into the existing map: entries not named in props keep their values.
     */
    public void setProperties(Map<Object, Object> props) {
        getProperties().putAll(props);
    }

    public final Object getProperty(Object name) {
        return getProperty(name, null);
    }

    /**
     * The false default means a missing name reaches the converter as false rather than null.
     */
    public Boolean getBooleanProperty(String name) {
        return TypeConverter.getBoolean(getProperty(name, false));
    }

    public String getStringProperty(Object name) {
        return StringUtils.toString(getProperty(name));
    }

    public Long getLongProperty(Object name) {
        return TypeConverter.getLong(getProperty(name));
    }

    public Integer getIntProperty(Object name) {
        return TypeConverter.getInteger(getProperty(name));
    }

    /**
     * Goes through getInstance(), so any AppProperties object reads the singleton's map. The parse
     * methods, in contrast, write to the map of the object that loadProperties was called on.
     */
    public Object getProperty(Object name, Object defaultValue) {
        if (getInstance().getProperties() == null) {
            throw new SystemException("Приложение не инициализировано");
        }
        Object value = getInstance().getProperties().get(name);
        // A key mapped to null, as parseESDB can store, also gives the default.
        return value == null ? defaultValue : value;
    }

    /**
     * Null removes the key, so getProperty then returns its default. Like getProperty, this acts
     * on the singleton's map.
     */
    public void setProperty(Object name, Object value) {
        if (value == null) {
            getInstance().getProperties().remove(name);
        } else {
            getInstance().getProperties().put(name, value);
        }
    }

    /**
     * Configs are read in the given order, and a name for which the provider returns null is
     * skipped without error. A parse failure or an unknown key id throws out of the loop, leaving
     * the values from earlier files in place.
     */
    public void loadProperties(Collection<String> configs, ResourceProvider resourceProvider)
            throws ParserConfigurationException, IOException, SAXException {
        // Reset on every call, so a second load starts from the defaults again before any ESKeyDir
        // element overrides them.
        System.setProperty("ru.fenrebex.crypto.store.private.storetype", KEYSTORE_TYPE);
        System.setProperty("ru.fenrebex.crypto.keys.algorithm", SIGN_ALGORITHM);
        System.setProperty("ru.fenrebex.crypto.store.private.provider", PROVIDER_JCSP);

        for (String config : configs) {
            try (InputStream ins = resourceProvider.getResourceAsStream(config)) {
                if (ins != null) {
                    // external entities and DTDs are not resolved
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // Try-with-resources closes the stream even when parsing or the dispatch below
                    // throws.
                    Document doc = db.parse(ins);
                    parsePropertiesDocument(doc);
                }
            }
        }
        LOG.debug("Application properties was loaded successfully");

    }

    private void parsePropertiesDocument(Document doc) {
        Element docElem = doc.getDocumentElement();
        // Any other root name rejects the whole file.
        if (!docElem.getNodeName().equals("ESConfig")) {
            throw new RuntimeException("Invalid root element");
        }
        NodeList nodes = docElem.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Skips whitespace text, comments and empty elements such as <ESIA/>, since none of
            // them has a child. This level does no node-type check of its own.
            if (n.getFirstChild() == null) {
                continue;
            }
            switch (n.getNodeName()) {
                case "ESIA":
                    parseNodes(nodeNamesEsia, n);
                    break;
                case "ESKeys":
                    parseKeysPart(n);
                    break;
                case "ESServer":
                    parseESServer(n);
                    break;
                default:
                    LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), docElem.getNodeName()));
                    break;
            }
        }
    }


    private void parseESServer(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            // The child list includes the whitespace text between elements, so only elements are
            // dispatched.
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            switch (n.getNodeName()) {
                case "ESUrls":
                    parseNodes(nodeNamesUrls, n);
                    break;
                case "ESLog":
                    parseESLogPart(n);
                    break;

                case "ESKeyDir":
                    parseESKeyDir(n);
                    break;
                case "PermissionsFile":
                    // The text is stored as read. An element with no text has no first child, so
                    // getNodeValue is then called on null and loading stops with
                    // NullPointerException.
                    properties.put(PERMISSIONS_FILE, n.getFirstChild().getNodeValue());
                    break;
                case "VerifySignature":
                    properties.put(VERIFY_SIGNATURE, n.getFirstChild().getNodeValue());
                    break;

                case "ESAccounts":
                    parseESAccountsPart(n);
                    break;
                case "ESDB":
                    parseESDB(n);
                    break;
                case "ConnectionTimeout":
                    // Stored as text. getIntProperty converts it when read.
                    properties.put(CONNECTION_TIMEOUT,n.getFirstChild().getNodeValue());
                    break;
                case "MaxConnections":
                    properties.put(MAX_CONNECTIONS,n.getFirstChild().getNodeValue());
                    break;
                default:
                    LOG.debug(String.format("ERROR: Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
                    break;
            }
        }
    }

    /**
     * Collects the four child values first, then stores them only if bd_type is exactly DB_IS. Any
     * other type, or a missing bd_type, drops the whole block. A missing address, login or
     * password is stored as null, which getProperty treats as absent.
     */
    private void parseESDB(Node node) {

        String address = null;
        String password = null;
        String login = null;
        String bdType = null;


        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            switch (n.getNodeName()) {
                case "address":
                    address = n.getFirstChild().getNodeValue();
                    break;
                case "bd_type":
                    bdType = n.getFirstChild().getNodeValue();
                    break;
                case "login":
                    login = n.getFirstChild().getNodeValue();
                    break;
                case "password":
                    password = n.getFirstChild().getNodeValue();
                    break;
                default:
                    LOG.debug(String.format("ERROR: Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
                    break;
            }

        }

        if (DB_TYPE_IS.equals(bdType)) {
            properties.put(ApplicationConsts.DB_URL, address);
            properties.put(ApplicationConsts.DB_USER, login);
            properties.put(ApplicationConsts.DB_PASSWORD, password);
        }
    }

    /**
     * These setters overwrite the system properties set at the start of loadProperties, and the
     * last value written wins.
     */
    private void setCryptoProvider(String value) {
        System.setProperty("ru.fenrebex.crypto.store.private.provider", value);
    }

    private void setKeyStoreType(String value) {
        System.setProperty("ru.fenrebex.crypto.store.private.storetype", value);
    }

    private void setGostKeysType(String value) {
        System.setProperty("ru.fenrebex.crypto.keys.algorithm", value);
    }

    private void parseESLogPart(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            // Each Log element starts the IsLog file logger with the element's text as its
            // directory. As LogManagerTest shows, a directory that does not exist throws
            // ToolSystemException, which ends loading.
            if (n.getNodeName().equals("Log")) {
                LogManager logManager = LogManager.getInstance("IsLog");
                logManager.initFileLogger(n.getFirstChild().getNodeValue(), true);
            } else {
                LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
            }

        }
    }

    private void parseESAccountsPart(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            switch (n.getNodeName()) {
                case "ESAccount":
                    // Only one account is kept: a later ESAccount element replaces the earlier one
                    // under the same key.
                    properties.put(ES_ACCOUNT, new ESAccount(n));
                    break;

                default:
                    LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
                    break;
            }

        }
    }


    /**
     * Each ESIAKey element becomes an ESKey built from its attributes. The id check runs before
     * the active check, so even an inactive key with an unknown id aborts loading.
     */
    private void parseKeysPart(Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            switch (n.getNodeName()) {
                case "ESIAKey":
                    ESKey key = new ESKey(n);
                    // A missing id attribute leaves id null. Null is not in the list, so that case
                    // also throws, with null in the message.
                    if (Arrays.asList(KEY_TYPE_ESIA, KEY_TYPE_IS).contains(key.getId())) {

                        if (key.isActive()) {
                            // The outer class can read ESKey's private keyInfoContainer field
                            // directly because ESKey is nested in it.
                            ES_KEYS.put(key.getId(), key.keyInfoContainer);
                        }
                    } else {
                        throw new SystemException("Unknown id type key: " + key.id);
                    }
                    break;

                default:
                    LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
                    break;
            }

        }
    }


    /**
     * Shared by ESIA and ESUrls: the table decides which elements are kept and the key each is
     * stored under. Example: <Mnemonic>M1</Mnemonic> under ESIA puts M1 under mnemonic.
     */
    private void parseNodes(Map<String, String> nodeNames, Node node) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (nodeNames.containsKey(n.getNodeName())) {
                properties.put(nodeNames.get(n.getNodeName()), n.getFirstChild().getNodeValue());
            } else {
                LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
            }
        }
    }


    /**
     * Built only from the element's attributes, so child elements and text are not read. isActive
     * starts true, so a key without that attribute counts as active.
     */
    public static class ESKey {
        /**
         * REQUEST, CHECK
         */
        private String id;
        private Boolean isActive = true;
        private KeyInfoContainer keyInfoContainer = new KeyInfoContainer();

        /**
         * An unknown attribute is logged and skipped. In well-formed XML an attribute name cannot
         * repeat on one element, so each field is set at most once.
         */
        public ESKey(Node node) {
            NamedNodeMap nodes = node.getAttributes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);

                if (n.getNodeType() != Node.ATTRIBUTE_NODE) {
                    continue;
                }

                switch (n.getNodeName()) {
                    case "id":
                        id = n.getNodeValue();
                        break;
                    case "isActive":
                        isActive = TypeConverter.getBoolean(n.getNodeValue());
                        break;
                    case "container":
                        // имя контейнера ключа в хранилище ключей
                        keyInfoContainer.setKeyContName(n.getNodeValue());
                        break;
                    case "pwd":
                        // пинкод доступа к хранилищу ключей
                        keyInfoContainer.setKeyContPin(n.getNodeValue());
                        break;
                    case "path":
                        // путь к сертификату ssl соединения с ЕСИА
                        keyInfoContainer.setCertStorePath(n.getNodeValue());
                        break;
                    case "pin":
                        // пинкод доступа к хранилищу сертификатов ssl соединения с ЕСИА
                        keyInfoContainer.setCertStorePin(n.getNodeValue());
                        break;

                    default:
                        LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
                        break;
                }

            }

        }

        public KeyInfoContainer getKeyInfoContainer() {
            return keyInfoContainer;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Boolean isActive() {
            return isActive;
        }

        public void setActive(Boolean active) {
            isActive = active;
        }
    }


    public boolean checkUser(String username, String password) {
        ESAccount esAccount = (ESAccount) properties.get(ES_ACCOUNT);
        // Needs an ESAccount to have been loaded: without one the cast gives null and getLogin
        // throws NullPointerException. A null username makes equalsIgnoreCase return false.
        boolean loginEq = esAccount.getLogin().equalsIgnoreCase(username);
        // The password must be non-empty. The stored password attribute is then compared with
        // MessageDigestTool.md5 of a fixed prefix followed by the given password, so the config
        // must hold that digest string, not the password itself.
        return loginEq && !StringUtils.isEmpty(password) && MessageDigestTool.md5("SALT_PLACEHOLDER" + password).equals(esAccount.password);
    }

    /**
     * Reads only the KeyContainerType and CryptoType attributes, which replace the store type and
     * provider system properties. The element's text is not read.
     */
    private void parseESKeyDir(Node node) {
        NamedNodeMap nodes = node.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);

            if (n.getNodeType() != Node.ATTRIBUTE_NODE) {
                continue;
            }


            switch (n.getNodeName()) {
                case KEY_CONTAINER_TYPE:
                    setKeyStoreType(n.getNodeValue());
                    break;
                case CRYPTO_TYPE:
                    setCryptoProvider(n.getNodeValue());
                    break;
                default:
                    LOG.debug(String.format("Undefined attribute %s under %s", n.getNodeName(), node.getNodeName()));
                    break;
            }

        }
    }


    /**
     * Holds the attributes of the last ESAccount element read. checkUser uses its login and
     * password.
     */
    private static class ESAccount {
        private String id;
        private String login;
        private String password;

        public ESAccount(Node node) {
            NamedNodeMap nodes = node.getAttributes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);

                if (n.getNodeType() != Node.ATTRIBUTE_NODE) {
                    continue;
                }

                switch (n.getNodeName()) {
                    case "id":
                        id = n.getNodeValue();
                        break;
                    case "login":
                        login = n.getNodeValue();
                        break;
                    case "password":
                        password = n.getNodeValue();
                        break;
                    default:
                        LOG.debug(String.format("Undefined element %s under %s", n.getNodeName(), node.getNodeName()));
                        break;
                }

            }

        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }


}
