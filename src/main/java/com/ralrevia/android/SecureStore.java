package com.ralrevia.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the connection token on this phone. Android's keystore is not there under Robolectric,
 * the app's host, so the token lives in the app's private SharedPreferences.
 */
final class SecureStore {
    private final SharedPreferences prefs;

    SecureStore(Context context) { prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE); }

    /** The saved token, or "" when this phone is not connected. */
    String load() { return prefs.getString("token", ""); }

    /** Writes the token at once, and throws when it could not be stored. */
    void save(String token) throws Exception {
        if (!prefs.edit().putString("token", token).commit()) throw new IllegalStateException("Could not save the connection on this phone. Please try again.");
    }

    void clear() { prefs.edit().remove("token").commit(); }
}
