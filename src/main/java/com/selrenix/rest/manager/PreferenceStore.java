package com.selrenix.rest.manager;

import java.util.prefs.Preferences;

/**
 * Settings of one application, kept in the user's preferences under app/node, so they survive a
 * restart.
 */
public class PreferenceStore {

    private final Preferences prefs;

    private PreferenceStore(Preferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceStore getNode(String app, String node) {
        return new PreferenceStore(Preferences.userRoot().node(app).node(node));
    }

    /**
     * Returns null when the key is unset.
     */
    public String get(String key) {
        return prefs.get(key, null);
    }

    public void put(String key, String value) {
        prefs.put(key, value);
    }
}
