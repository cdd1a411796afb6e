/*
 * Static helpers that test whether any of several values is null or has an empty string form, and
 * that read a named property with a fallback when the key is absent.
 */
package ru.fenrebex.utils;

import java.util.Properties;

public class Utils {

    public static boolean isOneNotEmpty(Object... obj) {
        // A null varargs array counts as having no non-empty value, so this returns false, while
        // isOneEmpty treats the same input the opposite way.
        if (obj == null) return false;
        for (Object o : obj) {
            if (o != null && !StringUtils.isEmpty(o.toString())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOneEmpty(Object... obj) {
        if (obj == null) return true;
        for (Object o : obj) {
            if (isStringEmpty(o)) {
                return true;
            }
        }
        return false;
    }

    public static boolean
    isStringEmpty(Object o) {
        return o == null || StringUtils.isEmpty(o.toString());
    }

    public static String
    getProperty(Properties props, String propName, String defaultvalue) {
        // Tests the key rather than the value, so a key present with an empty string returns that
        // string. A value held only in the Properties defaults chain is not seen by containsKey,
        // so the default is returned.
        return props.containsKey(propName) ? props.getProperty(propName) : defaultvalue;
    }

    public static String
    getSystemProperty(String propName, String defaultvalue) {
        return getProperty(System.getProperties(), propName, defaultvalue);
    }

}
