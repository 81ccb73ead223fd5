/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. Each data message is routed
 * by its "type": "cht" also sends a local "refresh" broadcast before notifying, "fbk" is only
 * logged, and any other type becomes a notification whose sound getRintgone picks. A new token
 * goes to register, which compares it with the token kept by Memory and then queues either a first
 * registration or an update, and broadcasts success or error locally. The stored token changes
 * only when the server replies "ok" for the matching method.
 */
package com.dravalio.redcolor.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravalio.redcolor.MainActivity;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;
import com.dravalio.redcolor.Utils.Memory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Action names of the local broadcasts sent by register; the success intent also carries the
     * new token as "token".
     */
    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR = "RegistrationError";
    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Set when the object is constructed and set again in onCreate. The request callbacks use it
     * to save the token.
     */
    private Context context = this;
    private NotificationManager nManager;


    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // In the code shown, nManager is read only by the check that comes before the channel is
        // created in sendNotification.
        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with an empty data map produces no notification and no broadcast here.
        if (remoteMessage.getData().size() > 0) {
            Log.e("FCM", remoteMessage.getData().toString());
            // This is from a live chat, send an intent to the chat activity
            if (remoteMessage.getData().get("type").equals("cht")) {
                Intent intent = new Intent("refresh");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"), remoteMessage.getData().get("type"));
            } else if (remoteMessage.getData().get("type").equals("fbk")) {
                // "fbk" messages are logged only: no notification and no broadcast.
                Log.e("FCM", "GOT PUSH FBK!");
            } else {
                sendNotification(remoteMessage.getData().get("message"), remoteMessage.getData().get("title"), remoteMessage.getData().get("type"));
            }
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        register(token);
        Log.e("FCM", "new token");
    }

    // get saved rintgone
    public Uri getRintgone(String type) {
        // Type "0" uses the tone the user chose, saved as "0" to "8" under "rintgone" in
        // preferences "s". A missing or unknown choice falls back to twotones. Types "1", "2" and
        // "3" have fixed tones, "cht" has none, and any other type gets generaltone. For example,
        // type "0" with a saved "4" gives isralsirens. Every inner case returns, so "0" never
        // falls through to "2".
        switch (type) {
            case "0":
                SharedPreferences shp = getSharedPreferences("s", MODE_PRIVATE);
                String defRin = shp.getString("rintgone", "0");
                switch (defRin) {
                    case "0":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.twotones);
                    case "1":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.classictone);
                    case "2":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.toneemergancy);
                    case "3":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.soundling);
                    case "4":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.isralsirens);
                    case "5":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.defsoundalert);
                    case "6":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.generaltone);
                    case "7":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.newroom);
                    case "8":
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.blubrake);
                    default:
                        return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.twotones);
                }
            case "2":
                return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.newroom);
            case "1":
                return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.toneemergancy);
            case "3":
                return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.blubrake);
            case "cht":
                return null;
            default:
                return Uri.parse("android.resource://com.dravalio.redcolor/" + R.raw.generaltone);
        }

    }


    private void sendNotification(String messageBody, String titleBody, String type) {

        // Hour, minute, second and millisecond are joined without zero padding: 14:05:09.123 gives
        // "1459123". The largest possible value, 23:59:59.999, gives 235959999, which still fits
        // an int for parseInt.
        String timeOfDay = "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) +
                Calendar.getInstance().get(Calendar.MINUTE) + Calendar.getInstance().get(Calendar.SECOND) +
                Calendar.getInstance().get(Calendar.MILLISECOND);

        int notificationId = Integer.parseInt(timeOfDay);


        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are closed when the
        // notification is tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there and FLAG_ONE_SHOT on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE);

        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // This is null for "cht", which gives a silent notification on every Android version.
        Uri defaultRintgoneUri = getRintgone(type);


            // The title goes in the sub text; on versions before Android 8 it is also set as the
            // content title further down.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSubText(titleBody)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.iconmask)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setSound(defaultRintgoneUri)
                    .setContentIntent(pendingIntent);

            // Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the channel, not the builder, controls sound. The channel is
                // given no sound, and the tone is played directly through Ringtone, so it plays
                // once for each message.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        // Set usage as USAGE_NOTIFICATION
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        // Set content type as CONTENT_TYPE_SONIFICATION
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                String id = "channel_01";
                CharSequence name = "Red Alert";
                String des = "des";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Creating a channel whose id already exists changes only its name and
                // description. Its importance, lights and vibration stay as they were when it was
                // first created.
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                // Set the notification channel description
                mChannel.setDescription(des);
                // Set the notification channel LED color
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                // No channel sound: the chosen tone is played directly below.
                mChannel.setSound(null, audioAttributes);

                if (nManager != null) {
                    notificationManager.createNotificationChannel(mChannel);
                }
                // Skipping playback when the uri is null keeps chat notifications silent here too.
                if (defaultRintgoneUri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultRintgoneUri);
                    ringtone.play();
                }
            } else {
                // Before Android 8 there are no channels, so the title, high priority, red light
                // (500 ms on, 50000 ms off) and sound are all set on the builder itself.
                notificationBuilder.setContentTitle(titleBody)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setLights(Color.RED, 500, 50000)
                        .setSound(defaultRintgoneUri)
                        .setAutoCancel(true);

            }


            // The channel id is set on every version; devices below Android 8 ignore it.
            notificationBuilder.setChannelId("channel_01");

            notificationManager.notify(notificationId, notificationBuilder.build());

    }

    /**
     * An empty saved token counts as never registered and leads to a "regToken" request. A
     * different saved token leads to an "updateToken" request, and an equal one sends nothing. The
     * success broadcast goes out as soon as any request is queued, before the server replies. An
     * exception here sends REGISTRATION_ERROR instead, with no token extra.
     */
    private void register(String newToken) {
        Intent registrationComplete;

        try {
            registrationComplete = new Intent(REGISTRATION_SUCCESS);
            registrationComplete.putExtra("token", newToken);
            String token = Memory.getToken(context);

            if (!token.equals("")) {
                if (!newToken.equals(token)) {
                    PostUpdateToken("updateToken", token, newToken);
                }

            } else {
                PostToken("regToken", newToken);
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            registrationComplete = new Intent(REGISTRATION_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Registers a token on Network.REGISTER with no previous token. The token is saved only when
     * the reply echoes "regToken" with status "ok". Errors are only logged, so the next call to
     * register will try again while the saved token is still empty.
     */
    public void PostToken(final String methodToken, final String newToken) {


        StringRequest request = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.REGISTER,
                new Response.Listener<String>() {

                    public void onResponse(String response) {
                        Log.e("MyFirebaseIIDService", "response: " + response);
                        try {
                            JSONObject json = new JSONObject(response);

                            if (json.getString("method").equals(methodToken)) {
                                if (json.getString("status").equals("ok")) {
                                    Memory.saveToken(context, newToken);
                                    Log.e("MyFirebaseIIDService", "regToken = ok");
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "שגיאה: אנא נסה שוב מאוחר יותר" + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // A timestamp and a hash derived from it go with every request to this endpoint,
                // as they do in the comment request.
                String timestamp = Network.getTimestamp();
                String hash = Network.getHash(timestamp);
                Map<String, String> params = new HashMap<>();
                params.put("ts", timestamp);
                params.put("hash", hash);
                params.put("method", methodToken);
                params.put("token", newToken);
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Uses the same endpoint as PostToken but sends the old token as "token" and the replacement
     * as "newToken". The new token is stored only when the server replies "ok" for "updateToken";
     * otherwise the old one stays saved and is compared again next time.
     */
    public void PostUpdateToken(final String methodToken, final String oldToken, final String newToken) {


        StringRequest request = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.REGISTER,
                new Response.Listener<String>() {

                    public void onResponse(String response) {

                        try {
                            JSONObject json = new JSONObject(response);

                            if (json.getString("method").equals(methodToken)) {
                                if (json.getString("status").equals("ok")) {
                                    Log.e(TAG, "register is ok \n the date is:" + response);
                                    Memory.saveToken(context, newToken);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.v(TAG, error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                String timestamp = Network.getTimestamp();
                String hash = Network.getHash(timestamp);
                Map<String, String> params = new HashMap<>();
                params.put("ts", timestamp);
                params.put("hash", hash);
                params.put("method", methodToken);
                params.put("token", oldToken);
                params.put("newToken", newToken);
                return params;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

}
