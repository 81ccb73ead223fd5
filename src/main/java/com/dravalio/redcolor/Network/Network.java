/*
 * Holds the server's base address, the endpoint names and the helpers that sign requests. DOMAIN
 * ends with a slash, so an endpoint name can be appended to it directly. getHash signs whatever ts
 * text it is given, so pairing it with getTimestamp produces a different value on each call.
 * isInternetAvailable is independent of the rest and only reads the system's connectivity state.
 */
package com.dravalio.redcolor.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server's address and endpoints, and the ts and hash that every request carries.
 */
public class Network {
    // The app's server: here the stand-in server on this machine (stubs/server).
    public static final String DOMAIN = "http://localhost:8089/";
    public static final String FEED = "feed";
    public static final String CHAT = "chat";
    public static final String COMMENTS = "comments";
    public static final String CREATE_COMMENT = "create_comment";
    public static final String REGISTER = "register";
    public static final String LOCATION = "location";
    public static final String TEST = "test";
    private static final String KEY = "alerts-request-key";

    /**
     * Returns true only when an active network exists and reports itself connected. With no active
     * network getActiveNetworkInfo returns null, and the method returns false.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Epoch milliseconds as text.
     */
    public static String getTimestamp() {
        // Concatenating with an empty string turns the long into plain decimal digits with no
        // separators.
        return "" + System.currentTimeMillis();
    }

    /**
     * HMAC-SHA256 of ts with the request key, as 64 hex digits.
     */
    public static String getHash(String ts) {
        // Any failure, such as a missing algorithm or encoding, returns an empty string instead of
        // throwing, so a caller must treat empty text as no hash.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes("UTF-8"), "HmacSHA256"));
            // Signum 1 makes BigInteger read the 32-byte digest as unsigned, and %064x pads with
            // leading zeros. A digest whose first byte is zero therefore still prints as 64 digits
            // rather than 62.
            return String.format("%064x", new BigInteger(1, mac.doFinal(ts.getBytes("UTF-8"))));
        } catch (Exception e) {
            return "";
        }
    }
}
