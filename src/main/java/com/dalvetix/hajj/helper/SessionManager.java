/*
 * The app's settings that outlive a restart, kept in SharedPreferences.
 */
package com.dalvetix.hajj.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class SessionManager {

    private static final String PREFERENCES_NAME = "HajjSession";
    private static final String KEY_PILGRIM_LIST_SORT_MODE = "PilgrimListSortMode";

    /**
     * Set only by initialize, so getInstance returns null until initialize has run. A second call
     * replaces it with a new instance over the same preferences file.
     */
    private static SessionManager instance;

    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void initialize(@NonNull Context context) {
        instance = new SessionManager(context);
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * The name of a PilgrimListSortType, or null until one is chosen.
     */
    public String getPilgrimListSortMode() {
        return preferences.getString(KEY_PILGRIM_LIST_SORT_MODE, null);
    }

    public void setPilgrimListSortMode(String sortMode) {
        // apply writes to disk in the background, but the in-memory value is visible at once to
        // getPilgrimListSortMode. Passing null removes the key, so the getter returns null again.
        preferences.edit().putString(KEY_PILGRIM_LIST_SORT_MODE, sortMode).apply();
    }
}
