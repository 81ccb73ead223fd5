/*
 * Drives MainActivity through Robolectric against the StandIn server. One @BeforeClass start
 * serves every test in the class, so tests share the server's state: a comment posted in one test
 * raises the counts that others read. Most tests build the activity through startWithFeed, so the
 * feed reply lands before the test goes on. Tests check what the screen shows and which requests
 * the server log recorded, through StandIn.count and StandIn.log. The helpers post and pull play a
 * second client and a user's swipe.
 */
package com.dravalio.redcolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravalio.redcolor.Chat.ChatActivity;
import com.dravalio.redcolor.Network.Network;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        // The server is started once for the class, so serverThatDoesNotAnswerLeavesTheListEmpty
        // must start it again in its finally block.
        StandIn.start();
    }

    /** Waits for the feed, so that its reply can't reach the next test. */
    static MainActivity startWithFeed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        StandIn.waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Posts a form to the stand-in server as another client would. */
    static void post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Network.DOMAIN + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send the written form as the body of a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // getResponseCode sends the request and reads the status, and the test fails unless the
        // server answers 200.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Does what a pull on the layout does: calls the listener that the screen set on it. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private mListener field, since the library gives no getter
        // for it. If the library renames the field, getDeclaredField throws NoSuchFieldException
        // and every pull fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void startsWithListAndActionBarControls() throws Exception {
        MainActivity activity = startWithFeed();
        // The chat, radio and settings controls sit in the action bar's custom view, not in the
        // activity layout, so they are looked up there.
        View bar = activity.getSupportActionBar().getCustomView();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertNotNull(activity.findViewById(R.id.listView));
        assertTrue(bar.findViewById(R.id.textViewChat) instanceof TextView);
        assertTrue(bar.findViewById(R.id.textViewradio) instanceof TextView);
        assertTrue(bar.findViewById(R.id.button_settings) instanceof ImageView);
    }

    @Test
    public void feedShowsEachAlertOfTheServer() throws Exception {
        MainActivity activity = startWithFeed();
        ListView list = activity.findViewById(R.id.listView);
        // The server's feed holds four alerts, and row i must show the icon for type i: zero, one,
        // two and three in that order.
        assertEquals(4, list.getAdapter().getCount());
        int[] icons = {R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = row.findViewById(R.id.imageViewTypeAlert);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("צבע אדום: שדרות", text(first, R.id.textViewmessage));
        assertEquals("14/12/2026", text(first, R.id.textViewCommentdateee));
        assertEquals("21:05", text(first, R.id.textViewtime));
        // Only the shape of the count is checked, because the pull test posts comments to the same
        // shared server and may already have raised it.
        assertTrue(text(first, R.id.textViewnumscomments).matches("\\d+"));
    }

    @Test
    public void pullToRefreshShowsWhatTheServerHoldsThen() throws Exception {
        MainActivity activity = startWithFeed();
        final ListView list = activity.findViewById(R.id.listView);
        // Row 3 shows the status with id 104, so a comment posted to 104 must raise its count by
        // one, for example from 5 to 6.
        final int before = Integer.parseInt(text(list.getAdapter().getView(3, null, list), R.id.textViewnumscomments));
        post("create_comment", "method=addComment&statusID=104&username=dana&comment=hi&token=t");

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        pull(refresh);
        // The listener marks the layout refreshing at once, before any reply. The reply clears the
        // mark when it shows the new counts.
        assertTrue(refresh.isRefreshing());
        StandIn.waitFor(() -> text(list.getAdapter().getView(3, null, list), R.id.textViewnumscomments).equals("" + (before + 1)));
        assertFalse(refresh.isRefreshing());

        // Calling GetFeed directly with another argument must also mark the layout refreshing and
        // clear the mark once the reply comes.
        activity.GetFeed("other");
        assertTrue(refresh.isRefreshing());
        StandIn.waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void withoutNetworkTheScreenClosesAndAsksNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity must finish, show the toast and never contact the
        // server.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Counts the feed requests in the server log before launch, so they can be compared after
        // a request has had 500 ms to arrive.
        int asked = StandIn.count("feed {");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        // This toast ends with a period, unlike the one for a server that does not answer, so the
        // two cases can be told apart.
        assertEquals("בדוק את חיבורך לאינטרנט.", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        assertEquals(asked, StandIn.count("feed {"));
    }

    @Test
    public void serverThatDoesNotAnswerLeavesTheListEmpty() throws Exception {
        // With the server down the feed request fails. The finally block restarts the server so
        // that later tests, which rely on the class-wide start, still get replies.
        StandIn.stop();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
            StandIn.waitFor(() -> !refresh.isRefreshing());
            // A failed feed leaves the list with no adapter at all.
            assertNull(((ListView) activity.findViewById(R.id.listView)).getAdapter());
            assertEquals("בדוק את חיבורך לאינטרנט", ShadowToast.getTextOfLatestToast());
        } finally {
            StandIn.start();
        }
    }

    static boolean logged(String tag, String text) {
        // True when any log entry under the tag contains the text. Callers clear ShadowLog first,
        // so entries from earlier tests cannot match.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void asksForThePushTokenAndTheNotificationPermission() throws Exception {
        ShadowLog.clear();
        MainActivity activity = startWithFeed();
        // Runs the tasks queued on the main looper, where the token request and the permission
        // prompt are expected to happen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("FCM", "new token from main"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request must use request code 100 and ask only for POST_NOTIFICATIONS.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
    }

    private static AlertDialog radioDialog(MainActivity activity) {
        CommentsTest.bar(activity, R.id.textViewradio).performClick();
        // The dialog the radio control opens is taken to be the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void radioPlaysTheStreamStopsAndCancels() throws Exception {
        String url = Network.DOMAIN + "radio";
        // The stream address is stored under radio_url in the s preferences before launch, so the
        // activity can read it.
        RuntimeEnvironment.getApplication().getSharedPreferences("s", Context.MODE_PRIVATE).edit().putString("radio_url", url).commit();
        // ShadowMediaPlayer needs media info for a data source before it can be used. This gives
        // the address 60 seconds of media with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        StandIn.waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);

        final AlertDialog playing = radioDialog(activity);
        playing.findViewById(R.id.relative_layout_start).performClick();
        // Start closes its dialog once playback begins, so the test waits for the dialog to close
        // before it checks the player.
        StandIn.waitFor(() -> !playing.isShowing());
        assertTrue(activity.mp.isPlaying());

        // Stop must halt playback and close its dialog. Cancel must close its dialog and change
        // nothing else.
        radioDialog(activity).findViewById(R.id.relative_layout_stop).performClick();
        assertFalse(activity.mp.isPlaying());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        radioDialog(activity).findViewById(R.id.relative_layout_cancel).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Starting again must release the earlier player, leaving it in the END state, and
        // destroying the activity must release the current one.
        MediaPlayer first = activity.mp;
        final AlertDialog again = radioDialog(activity);
        again.findViewById(R.id.relative_layout_start).performClick();
        StandIn.waitFor(() -> !again.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mp).getState());
    }

    private static SharedPreferences launches() {
        Context context = RuntimeEnvironment.getApplication();
        // runCount is kept in the preferences named after the package, not in s.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void afterKRunCountLaunchesTheInterstitialShowsAsItLoads() throws Exception {
        // Seeding runCount at kRunCount makes this launch raise it to kRunCount + 1, where the
        // interstitial is expected to show as soon as it loads.
        launches().edit().putInt("runCount", General.kRunCount).commit();
        // gen is static, so it is cleared here so that a value left by an earlier test cannot
        // carry into this launch.
        MainActivity.gen = null;
        ShadowLog.clear();
        startWithFeed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(General.kRunCount + 1, launches().getInt("runCount", 0));
        assertTrue(logged("Ads", "interstitial shown on MainActivity"));
    }

    @Test
    public void upToKRunCountTheLoadedInterstitialShowsWhenChatOpens() throws Exception {
        MainActivity.gen = null;
        ShadowLog.clear();
        MainActivity activity = startWithFeed();
        shadowOf(Looper.getMainLooper()).idle();
        // Preferences start empty in each test, so this is the first launch: runCount is 1, a
        // banner loads, and the interstitial is held back.
        assertEquals(1, launches().getInt("runCount", 0));
        assertTrue(logged("Ads", "banner loaded"));
        assertFalse(logged("Ads", "interstitial shown"));

        CommentsTest.bar(activity, R.id.textViewChat).performClick();
        // Opening the chat must start ChatActivity and show the interstitial that was held back.
        assertEquals(ChatActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logged("Ads", "interstitial shown on MainActivity"));
    }
}
