package com.selrenix.rest.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The user interface texts of one resource bundle. setBundle names it and load reads it for the
 * default locale; until then get answers the key itself.
 */
public class Texts {

    private static String bundleName;
    private static ResourceBundle bundle;

    public static void setBundle(String name) {
        bundleName = name;
    }

    public static void load() {
        bundle = ResourceBundle.getBundle(bundleName);
    }

    public static String get(String key) {
        return bundle == null ? key : bundle.getString(key);
    }

    /**
     * The text of key with {0}, {1}, ... replaced by args.
     */
    public static String format(String key, Object... args) {
        return MessageFormat.format(get(key), args);
    }
}
