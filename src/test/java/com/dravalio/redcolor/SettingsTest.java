/*
 * Drives SettingsActivity and its fragments against the StandIn server. For each setting it checks
 * what the screen shows, what is kept in preferences or Memory, and the exact request line the
 * server logged. Every test starts with the token settings-token stored, which is why that token
 * appears in every expected request. open clicks a settings row and idles the main looper, so the
 * chosen fragment is attached before the test looks up its views. Several tests press save and
 * then back at once, to prove the reply is still handled and reported after the screen is gone.
 */
package com.dravalio.redcolor;

import static com.dravalio.redcolor.CommentsTest.bar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravalio.redcolor.CreateCommentScreen.CreateCommentActivity;
import com.dravalio.redcolor.SettingsScreen.Areas;
import com.dravalio.redcolor.SettingsScreen.AlertsAndAreasFragment.AlertsAndAreasFragment;
import com.dravalio.redcolor.SettingsScreen.Bdika.SelfBdikaFragment;
import com.dravalio.redcolor.SettingsScreen.LivingAreaFragment.LivingAreasFragment;
import com.dravalio.redcolor.SettingsScreen.SettingsActivity;
import com.dravalio.redcolor.Utils.Memory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application context, set before each test and used for preferences and Memory.
     */
    private Context context;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void token() {
        context = RuntimeEnvironment.getApplication();
        // This token is the one expected in every request line the tests below check.
        Memory.saveToken(context, "settings-token");
    }

    private SettingsActivity open(int row) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void userNameSetInSettingsReachesCommentsAndChat() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUserName)).setText("dana");
        bar(activity, R.id.button_back_from_settings).performClick();
        assertTrue(activity.isFinishing());

        // CreateCommentActivity is started with status id 101, as a real caller would start it,
        // and must show the saved name.
        CreateCommentActivity create = Robolectric.buildActivity(CreateCommentActivity.class,
                new Intent(context, CreateCommentActivity.class).putExtra("id", "101")).setup().get();
        assertEquals("dana", ((TextView) create.findViewById(R.id.textViewNameUserName)).getText().toString());

        ChatTest.send(ChatTest.loggedIn(), "hi from dana");
        // (?s) lets .* span log lines, while [^\n]* keeps time= and username=dana} on one line, so
        // the match is a single chat request.
        StandIn.waitFor(() -> StandIn.log().matches("(?s).*msg=hi from dana, time=[^\\n]*username=dana}.*"));
    }

    @Test
    public void alertsAndAreasAreChosenSavedAndSent() throws Exception {
        SettingsActivity activity = open(R.id.rowAlertsAndAreas);
        final ListView areas = activity.findViewById(R.id.listViewAreas);
        ListView saved = activity.findViewById(R.id.listViewSavedAreas);
        // There are nine areas to choose from. The saved list starts with one entry, which the
        // first real pick replaces rather than joins.
        assertEquals(9, areas.getAdapter().getCount());
        assertEquals(1, saved.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.searchView)).setText("שדרות");
        // The list filters as the search text changes, and the wait lets it settle on the one
        // matching area.
        StandIn.waitFor(() -> areas.getAdapter().getCount() == 1);
        areas.performItemClick(null, 0, 0);
        // Picking the same area twice must not add it twice.
        areas.performItemClick(null, 0, 0);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("שדרות", ((TextView) saved.getAdapter().getView(0, null, saved).findViewById(R.id.textView_name_area_selected)).getText().toString());
        ((EditText) activity.findViewById(R.id.searchView)).setText("");
        StandIn.waitFor(() -> areas.getAdapter().getCount() == 9);
        // The area at index 2 of the full list is added after the searched one, and the request
        // joins both with # in that order.
        areas.performItemClick(null, 2, 0);
        assertEquals(2, saved.getAdapter().getCount());

        RadioButton all = activity.findViewById(R.id.radio_button_all);
        RadioButton onlyRed = activity.findViewById(R.id.radio_button_only_red_alert);
        assertTrue(all.isChecked());
        // The two radio buttons exclude each other. The test expects only-red to be sent as
        // allupdates=0 and saved as alert_for only.
        onlyRed.setChecked(true);
        assertFalse(all.isChecked());

        bar(activity, R.id.button_save_alert_and_areas).performClick();
        StandIn.waitFor(() -> "ההגדרות נשמרו בהצלחה.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.log().contains("location {allupdates=0, method=updateZones, token=settings-token, zones=שדרות#אשקלון}"));
        SharedPreferences s = context.getSharedPreferences("s", Context.MODE_PRIVATE);
        assertEquals("only", s.getString("alert_for", ""));

        // Reopening must read both saved areas and the radio choice back from storage.
        SettingsActivity reopened = open(R.id.rowAlertsAndAreas);
        ListView savedAgain = reopened.findViewById(R.id.listViewSavedAreas);
        assertEquals(2, savedAgain.getAdapter().getCount());
        assertTrue(((RadioButton) reopened.findViewById(R.id.radio_button_only_red_alert)).isChecked());
    }

    @Test
    public void homeAreaIsPickedSavedAndSent() throws Exception {
        SettingsActivity activity = open(R.id.rowLivingArea);
        final ListView areas = activity.findViewById(R.id.listViewAreas);
        ((EditText) activity.findViewById(R.id.searchView)).setText("אשק");
        StandIn.waitFor(() -> areas.getAdapter().getCount() == 1);
        areas.performItemClick(null, 0, 0);
        assertEquals("אשקלון", ((TextView) activity.findViewById(R.id.textViewAreaSelected)).getText().toString());
        bar(activity, R.id.button_save_alert_and_areas).performClick();
        StandIn.waitFor(() -> "האזור נשמר בהצלחה.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.log().contains("location {method=updatePrimZone, primzone=אשקלון, token=settings-token}"));

        SettingsActivity reopened = open(R.id.rowLivingArea);
        assertEquals("אשקלון", ((TextView) reopened.findViewById(R.id.textViewAreaSelected)).getText().toString());
    }

    @Test
    public void homeAreaIsKeptOnlyWhenTheServerTakesItEvenAfterTheScreenIsLeft() throws Exception {
        SettingsActivity activity = open(R.id.rowLivingArea);
        ((ListView) activity.findViewById(R.id.listViewAreas)).performItemClick(null, 1, 0);
        LivingAreasFragment fragment = (LivingAreasFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        fragment.PostSave("other", "שדרות", "settings-token");
        StandIn.waitFor(() -> "שגיאה, אנא נסו שוב במועד מאוחר יותר.".equals(ShadowToast.getTextOfLatestToast()));
        // The home area stays empty, because a refused save must store nothing.
        assertEquals("", Memory.getMyPlace(context));

        bar(activity, R.id.button_save_alert_and_areas).performClick();
        // Back is pressed right after save, so the reply arrives after the screen is left and must
        // still show its toast and store the area.
        bar(activity, R.id.btnback_from_settings_areas_and_alerts).performClick();
        StandIn.waitFor(() -> "האזור נשמר בהצלחה.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Memory.getMyPlace(context).contains("שדרות"));
    }

    @Test
    public void chosenRingtoneIsPlayedForARedAlertPush() throws Exception {
        SettingsActivity activity = open(R.id.rowRintgone);
        ListView tones = activity.findViewById(R.id.listViewSelfBdika);
        // There are nine tones. Picking index 1 stores that index as the string 1 under rintgone.
        assertEquals(9, tones.getAdapter().getCount());
        tones.performItemClick(null, 1, 0);
        assertEquals("1", context.getSharedPreferences("s", Context.MODE_PRIVATE).getString("rintgone", ""));
        View row = tones.getAdapter().getView(1, null, tones);
        assertTrue(((RadioButton) row.findViewById(R.id.radioButtonSelfBdika)).isChecked());

        // A type 0 push plays twotones by default, as PushTest expects. With classictone as the
        // only playable tone, this push passes only if the picked tone is used.
        PushTest.push("0", R.raw.classictone);
    }

    @Test
    public void selfTestSendsThePickedTypeClosesTheDialogAndBackClosesSettings() throws Exception {
        SettingsActivity activity = open(R.id.rowSelfBdika);
        ListView rows = activity.findViewById(R.id.listViewSelfBdika);
        // Row 2 is sent as type=2, and a dialog stays up until the server replies.
        rows.performItemClick(null, 2, 0);
        bar(activity, R.id.textView_send).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandIn.log().contains("test {method=testPush, token=settings-token, type=2}"));

        bar(activity, R.id.button_back_from_self_bdika).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the self-test page is left, the settings back control must be laid out again with
        // real height before it is clicked.
        View back = bar(activity, R.id.button_back_from_settings);
        assertTrue(back.getHeight() > 1);
        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void catchAllReplacesTheListDeleteKeepsTheLastAndSaveSendsAll() throws Exception {
        SettingsActivity activity = open(R.id.rowAlertsAndAreas);
        ListView areas = activity.findViewById(R.id.listViewAreas);
        ListView saved = activity.findViewById(R.id.listViewSavedAreas);
        areas.performItemClick(null, 1, 0);
        areas.performItemClick(null, 2, 0);
        areas.performItemClick(null, 3, 0);
        // The three picks replace the initial entry and give three saved areas.
        assertEquals(3, saved.getAdapter().getCount());
        saved.getAdapter().getView(0, null, saved).findViewById(R.id.buttonDelete).performClick();
        saved.getAdapter().getView(0, null, saved).findViewById(R.id.buttonDelete).performClick();
        // Deleting row 0 three times removes only two areas: the last saved area, here the one
        // from index 3, is never deleted.
        saved.getAdapter().getView(0, null, saved).findViewById(R.id.buttonDelete).performClick();
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("אשדוד", ((TextView) saved.getAdapter().getView(0, null, saved).findViewById(R.id.textView_name_area_selected)).getText().toString());

        // Index 0 is the catch-all entry. It replaces the whole list and is sent as zones=all with
        // allupdates=1.
        areas.performItemClick(null, 0, 0);
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("כל הישובים", ((TextView) saved.getAdapter().getView(0, null, saved).findViewById(R.id.textView_name_area_selected)).getText().toString());
        bar(activity, R.id.button_save_alert_and_areas).performClick();
        StandIn.waitFor(() -> StandIn.log().contains("location {allupdates=1, method=updateZones, token=settings-token, zones=all}"));
    }

    @Test
    public void areasSaveSendsEachNameOnceAndTellsOnlyOfAnAcceptedSaveEvenAfterLeaving() throws Exception {
        // Seeds two saved names, one containing the other, so each must still be sent once and in
        // its place.
        context.getSharedPreferences("s", Context.MODE_PRIVATE).edit().putString("selected_cities",
                "[{\"name\":\"תל אביב - יפו\",\"zone\":\"דן\"},{\"name\":\"יפו\",\"zone\":\"דן\"}]").commit();
        SettingsActivity activity = open(R.id.rowAlertsAndAreas);
        AlertsAndAreasFragment fragment = (AlertsAndAreasFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        int refused = StandIn.count("method=other");
        // A save with method other is refused. The test waits for it to be logged, lets the reply
        // be handled, and then expects no toast at all.
        fragment.PostSave("other", new ArrayList<>(Collections.singletonList(new Areas("יפו", "דן", false))), 1, "settings-token");
        StandIn.waitFor(() -> StandIn.count("method=other") > refused);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        bar(activity, R.id.button_save_alert_and_areas).performClick();
        bar(activity, R.id.btnback_from_settings_areas_and_alerts).performClick();
        StandIn.waitFor(() -> "ההגדרות נשמרו בהצלחה.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.log().contains("zones=תל אביב - יפו#יפו}"));
    }

    @Test
    public void selfTestListensForNowOnlyWhileShown() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller.get().findViewById(R.id.rowSelfBdika).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pause, resume and pause again: if resume registers the receiver and pause unregisters
        // it, no registration is left at the end.
        controller.pause().resume().pause();
        // Reads the fragment's private broadcastReceiver and LocalBroadcastManager's private
        // mReceivers map, since neither is exposed. If either field is renamed, getDeclaredField
        // throws.
        Field field = SelfBdikaFragment.class.getDeclaredField("broadcastReceiver");
        field.setAccessible(true);
        Object receiver = field.get(controller.get().getSupportFragmentManager().findFragmentById(R.id.settings_container));
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        assertFalse(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(context))).containsKey(receiver));
    }

    @Test
    public void homeAreaPlaceholderIsSentEmpty() throws Exception {
        SettingsActivity activity = open(R.id.rowLivingArea);
        ((ListView) activity.findViewById(R.id.listViewAreas)).performItemClick(null, 0, 0);
        bar(activity, R.id.button_save_alert_and_areas).performClick();
        StandIn.waitFor(() -> StandIn.log().contains("location {method=updatePrimZone, primzone=, token=settings-token}"));
    }

    @Test
    public void selfTestWithoutATokenSendsNothing() throws Exception {
        // With the stored token empty, send must show no dialog and send no testPush request
        // within 300 ms.
        Memory.saveToken(context, "");
        SettingsActivity activity = open(R.id.rowSelfBdika);
        int sent = StandIn.count("method=testPush");
        bar(activity, R.id.textView_send).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(300);
        assertEquals(sent, StandIn.count("method=testPush"));
    }
}
