/*
 * Persists user selections and the last connection state and message in one private
 * SharedPreferences file, and creates the directory that holds imported profiles. Each load
 * supplies a default when nothing has been saved yet, and each save writes asynchronously through
 * apply().
 */
package com.obvimex.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public final class VpnSettingsStore {
    private static final String PREFS = "obvimex_vpn_android";
    private static final String KEY_SELECTED_COUNTRY = "selected_country";
    private static final String KEY_SPLIT_MODE = "split_mode";
    private static final String KEY_SELECTED_PACKAGES = "selected_packages";
    private static final String KEY_CONNECTION_STATE = "connection_state";
    private static final String KEY_CONNECTION_MESSAGE = "connection_message";
    private static final String KEY_SELECTED_PROFILE = "selected_profile";

    /**
     * Holding the application context rather than the caller's keeps an Activity passed in from
     * being retained by this store.
     */
    private final Context context;

    public VpnSettingsStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates files/profiles in app-internal storage on first use and returns it either way.
     */
    public File ensureProfilesDirectory() {
        File dir = new File(context.getFilesDir(), "profiles");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public void saveSelectedCountry(String value) {
        prefs().edit().putString(KEY_SELECTED_COUNTRY, value).apply();
    }

    public String loadSelectedCountry() {
        return prefs().getString(KEY_SELECTED_COUNTRY, "Auto");
    }

    public void saveSelectedProfilePath(String value) {
        prefs().edit().putString(KEY_SELECTED_PROFILE, value).apply();
    }

    public String loadSelectedProfilePath() {
        return prefs().getString(KEY_SELECTED_PROFILE, "");
    }

    public void saveSplitMode(String value) {
        prefs().edit().putString(KEY_SPLIT_MODE, value).apply();
    }

    public String loadSplitMode() {
        return prefs().getString(KEY_SPLIT_MODE, "Include");
    }

    public void saveSelectedPackages(Set<String> packages) {
        // Stored as a copy so later changes to the caller's set do not alter what was saved.
        prefs().edit().putStringSet(KEY_SELECTED_PACKAGES, new LinkedHashSet<>(packages)).apply();
    }

    public Set<String> loadSelectedPackages() {
        // The returned set is a fresh copy, so callers may modify it without touching the instance
        // SharedPreferences hands back; an empty set is the default.
        Set<String> stored = prefs().getStringSet(KEY_SELECTED_PACKAGES, new LinkedHashSet<>());
        return new LinkedHashSet<>(stored);
    }

    /**
     * State and message go in one edit, so they are committed together.
     */
    public void saveConnectionState(String state, String message) {
        prefs().edit()
                .putString(KEY_CONNECTION_STATE, state)
                .putString(KEY_CONNECTION_MESSAGE, message)
                .apply();
    }

    public String loadConnectionState() {
        return prefs().getString(KEY_CONNECTION_STATE, "idle");
    }

    public String loadConnectionMessage() {
        return prefs().getString(KEY_CONNECTION_MESSAGE, "Android client is ready.");
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
