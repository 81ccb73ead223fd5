/*
 * Static getters and setters over one SharedPreferences file, each reading or writing a single
 * key. Every setter uses commit, so the value is on disk before the setter returns. A missing key
 * reads as empty text or false. checkToken is the only link to Firebase: it asks for a push token
 * only while the stored token is empty.
 */
package com.dravalio.redcolor.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * What the app keeps in preferences "SETTINGS": the push token, the user name, the chat login
 * flag and the home area (the JSON of the chosen Areas).
 */
public class Memory {
    private static final String SETTINGS = "SETTINGS";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", "");
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString("token", token).commit();
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("username", "");
    }

    /**
     * commit blocks until the write completes, and SettingsActivity calls this method on every
     * keystroke.
     */
    public static void setUserName(Context context, String username) {
        prefs(context).edit().putString("username", username).commit();
    }

    public static boolean isLogin(Context context) {
        return prefs(context).getBoolean("login", false);
    }

    public static void setLogin(Context context, boolean login) {
        prefs(context).edit().putBoolean("login", login).commit();
    }

    public static String getMyPlace(Context context) {
        return prefs(context).getString("my_place", "");
    }

    public static void setMyPlace(Context context, String place) {
        prefs(context).edit().putString("my_place", place).commit();
    }

    /**
     * With no token stored, takes the push token from FirebaseMessaging and saves it.
     */
    public static void checkToken(final Context context) {
        // An empty stored token is the only trigger, so once a token is saved this method never
        // fetches a new one.
        if (getToken(context).equals("")) {
            // The token arrives later, so it is still empty right after this call returns. No
            // failure listener is attached, so a failed request leaves the token empty.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    saveToken(context, token);
                }
            });
        }
    }
}
