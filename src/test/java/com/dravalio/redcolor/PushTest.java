/*
 * Plays the push service's side against MyFirebaseMessagingService. Each test builds the service,
 * hands it a data message or a new token, and checks either the notifications posted through
 * NotificationManager or the requests the StandIn server logged. Tone checks work through
 * ShadowMediaPlayer, which plays only sources it has media info for, so push registers just the
 * expected tone. SettingsTest calls push as well.
 */
package com.dravalio.redcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravalio.redcolor.FCM.MyFirebaseMessagingService;
import com.dravalio.redcolor.Utils.Memory;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @BeforeClass
    public static void server() throws Exception {
        // Token registration in the last test needs the server running.
        StandIn.start();
    }

    private static List<Notification> notifications() {
        // Returns every notification posted through the app's NotificationManager during this
        // test, in posting order.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Plays the push service's part: hands the app's service a data message of this type. */
    static void receive(String type) {
        // setupService builds the service and runs its onCreate before the message is handed over.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", "צבע אדום");
        data.put("message", "שדרות");
        service.onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Receives a push of this type with only this tone (a raw resource id) playable, so a push that
     * plays another tone fails, and returns the notification that it posted. The service takes the
     * notification id from the time of day in milliseconds, so pushes wait a little to get new ids.
     */
    static Notification push(String type, int tone) throws InterruptedException {
        Thread.sleep(5);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.dravalio.redcolor/" + tone)), new ShadowMediaPlayer.MediaInfo(400, 0));
        int before = notifications().size();
        receive(type);
        assertEquals(before + 1, notifications().size());
        // The list grows by exactly one, so the new notification is the one at index before.
        return notifications().get(before);
    }

    @Test
    public void pushPostsANotificationWithTheToneOfItsType() throws Exception {
        String[] types = {"0", "1", "2", "3", "other"};
        // These are parallel arrays: type i must play tone i, and an unknown type such as other
        // falls to generaltone.
        int[] tones = {R.raw.twotones, R.raw.toneemergancy, R.raw.newroom, R.raw.blubrake, R.raw.generaltone};
        for (int i = 0; i < types.length; i++) {
            Notification shown = push(types[i], tones[i]);
            assertEquals("channel_01", shown.getChannelId());
            assertEquals(R.drawable.iconmask, shown.getSmallIcon().getResId());
            assertEquals("שדרות", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void chatPushAlsoRefreshesTheChatAndFeedbackPostsNothing() {
        // A one-element array is used because the anonymous receiver can only change state held in
        // effectively final locals.
        final int[] refreshes = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("refresh"));
        receive("cht");
        // LocalBroadcastManager delivers through the main looper, so the count is read only after
        // the looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes[0]);
        // The chat push posts its notification as well as the refresh broadcast, while a feedback
        // push adds no notification.
        assertEquals(1, notifications().size());
        receive("fbk");
        assertEquals(1, notifications().size());
    }

    @Test
    public void newTokenIsRegisteredThenUpdatedOnlyWhenItChanges() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // nanoTime makes the first token differ from any token stored before, so it must be
        // registered as new with regToken.
        String first = "token-" + System.nanoTime();
        service.onNewToken(first);
        StandIn.waitFor(() -> Memory.getToken(context).equals(first));
        assertTrue(StandIn.log().contains("register {method=regToken, token=" + first + "}"));

        String second = first + "-new";
        service.onNewToken(second);
        StandIn.waitFor(() -> Memory.getToken(context).equals(second));
        // A changed token is sent with updateToken, carrying both the new and the old value.
        assertTrue(StandIn.log().contains("register {method=updateToken, newToken=" + second + ", token=" + first + "}"));

        int sent = StandIn.count("register {");
        service.onNewToken(second);
        // Passing the same token again must send nothing. The wait and the idle give any request
        // time to reach the log before the counts are compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, StandIn.count("register {"));
    }
}
