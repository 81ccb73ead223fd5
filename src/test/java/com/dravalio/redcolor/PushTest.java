package com.dravalio.redcolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.dravalio.redcolor.FCM.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Plays the push service's part: hands a data message of this type to the app's service, with
     * only this tone (a raw resource id) playable, so a push that plays another tone fails, and
     * returns the notification it posted.
     */
    static Notification push(String type, int tone) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://com.dravalio.redcolor/" + tone)),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("title", "צבע אדום");
        data.put("message", "שדרות");
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void pushPostsANotification() {
        Notification shown = push("2", R.raw.newroom);
        assertEquals("channel_01", shown.getChannelId());
    }
}
