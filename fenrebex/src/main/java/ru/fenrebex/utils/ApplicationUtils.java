/*
 * Keeps one process-wide property map and fills it from XML properties files. readConfig chooses
 * the file and loads it, and the typed getters then read values through TypeConverter. Each load
 * adds its keys with putAll, so a later file overwrites keys that an earlier one set. The
 * LinkedHashMap keeps keys in the order they were loaded.
 */
package ru.fenrebex.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ApplicationUtils {
    public static final String CONFIG_NAME_ARG = "-configFile";

    private static Map<Object, Object> properties;

    static {
        properties = new LinkedHashMap<>();
    }

    public static Map<Object, Object> getProperties() {
        return properties;
    }

    public static String getPropString(String name) {
        return TypeConverter.getString(properties.get(name));
    }

    public static Boolean getPropBoolean(String name) {
        return TypeConverter.getBoolean(properties.get(name));
    }

    /**
     * A missing key gives defaultVal. A key that is present is converted by TypeConverter without
     * falling back to the default.
     */
    public static int getPropInt(String name, int defaultVal) {
        return properties.get(name) != null ? TypeConverter.getInteger(properties.get(name)) : defaultVal;
    }

    public static void loadPropsFromFileXml(String nameFile) throws IOException {
        try (InputStream is = new FileInputStream(nameFile)) {
            Properties props = new Properties();
            props.loadFromXML(is);
            properties.putAll(props);
        }
    }

    public static String getUUID() {
        // A UUID string has 36 characters, four of them hyphens, so this returns 32 uppercase hex
        // characters.
        return UUID.randomUUID().toString().toUpperCase().replaceAll("-","");
    }

    public static void readConfig (String[] args, String configName) throws IOException {
        // читаем параметры приложения
        String configFile = configName;
        // Only the first -configFile counts, and the argument right after it is taken as the path.
        // Without the flag, configName is used.
        for (int i = 0; i < args.length; i++) {
            if (CONFIG_NAME_ARG.equals(args[i])) {
                configFile = args[i + 1];
                break;
            }
        }
        ApplicationUtils.loadPropsFromFileXml(configFile);
    }
}
