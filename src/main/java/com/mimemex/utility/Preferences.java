/*
 * Reads and writes one private SharedPreferences file named "mimemex", the same file the sign-out
 * test opens directly. Writes use apply, which updates memory at once and saves to disk in the
 * background.
 */
package com.mimemex.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static final String NAME = "mimemex";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void setStringPreference(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    // A key never set reads as "".
    public static String getStringPreference(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key, the login flag included, which is why the sign-out test expects an empty
     * file.
     */
    public static void clear(Context context) {
        get(context).edit().clear().apply();
    }
}
