package com.valrerel.gayhub.java;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrerel.gayhub.GayHubApp;

/**
 * Small string values kept in the app's shared preferences (e.g. the avatars the member dialog
 * shows).
 */
public class SPUtil {

    private static SharedPreferences preferences() {
        return GayHubApp.getInstance().getSharedPreferences("sp_util", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /** The stored value, or "" when none is stored. */
    public static String getString(String key) {
        return preferences().getString(key, "");
    }
}
