/*
 * Robolectric tests of the comments and comment-writing screens, reached as a reader reaches them:
 * load the feed, tap a row, then build CommentsActivity from the intent that tap started. They
 * check the alert card, the comment rows, the like button, sharing the card as an image, the ad
 * before writing, and the checks and sending in CreateCommentActivity. The StandIn server starts
 * once for the class, so comments added by one test remain for the next. Every check that depends
 * on a network reply waits through StandIn.waitFor.
 */
package com.dravalio.redcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalio.redcolor.CommentsScreen.CommentsActivity;
import com.dravalio.redcolor.CreateCommentScreen.CreateCommentActivity;
import com.dravalio.redcolor.Utils.Memory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Taps the feed's row as a reader does and opens the comments screen that it asks for. */
    static ActivityController<CommentsActivity> openFromFeed(int row) throws Exception {
        // startWithFeed returns a MainActivity whose feed has already loaded, so the row exists to
        // be clicked.
        MainActivity main = MainActivityTest.startWithFeed();
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, row, 0);
        // Builds the comments screen from the exact intent the tap started, so the test sees
        // whatever alert data that intent carries.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        final ListView list = controller.get().findViewById(R.id.listViewComments);
        // The test treats a non-null adapter on the list as the sign that the comments have
        // loaded.
        StandIn.waitFor(() -> list.getAdapter() != null);
        return controller;
    }

    /** A view of the screen's custom action bar. */
    static <T extends View> T bar(AppCompatActivity activity, int id) {
        // The buttons live in the custom action bar view rather than the content view, so the
        // activity's findViewById would not find them.
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    @Test
    public void cardAndCommentsOfTheAlert() throws Exception {
        // Adds a comment to alert 102 before opening the screen, so the list has a known last row.
        // The test expects feed row 1 to be that alert.
        MainActivityTest.post("create_comment", "method=addComment&statusID=102&username=avi&comment=stay%20safe&token=t");
        CommentsActivity activity = openFromFeed(1).get();
        assertEquals("עדכון מצב: ניתן לצאת מהמרחב המוגן", MainActivityTest.text(activity.findViewById(R.id.mainn), R.id.textViewmessagee));
        assertEquals("14/12/2026", MainActivityTest.text(activity.findViewById(R.id.mainn), R.id.textViewCommentdateee));
        assertEquals("21:20", MainActivityTest.text(activity.findViewById(R.id.mainn), R.id.textViewtimeee));
        ImageView icon = activity.findViewById(R.id.imageViewTypeAlertt);
        // The card's icon must be the drawable one, which is what this alert's type maps to.
        assertEquals(R.drawable.one, shadowOf(icon.getDrawable()).getCreatedFromResId());

        final ListView list = activity.findViewById(R.id.listViewComments);
        int count = list.getAdapter().getCount();
        assertTrue(count >= 1);
        // The count on the card must match the number of rows loaded.
        assertEquals("" + count, MainActivityTest.text(activity.findViewById(R.id.mainn), R.id.textViewnumscommentss));
        View row = list.getAdapter().getView(count - 1, null, list);
        assertEquals("stay safe", MainActivityTest.text(row, R.id.textViewcommentMessage));
        assertEquals("avi", MainActivityTest.text(row, R.id.textViewFrom));
        // A new comment starts with zero likes.
        assertEquals("0", MainActivityTest.text(row, R.id.textViewNUmberdislike));
        assertTrue(MainActivityTest.text(row, R.id.textViewCommentdateee).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertTrue(MainActivityTest.text(row, R.id.textViewCommenttime).matches("\\d\\d:\\d\\d"));

        MainActivityTest.post("create_comment", "method=addComment&statusID=102&username=avi&comment=again&token=t");
        // Pulling the swipe view reloads the list and picks up the second comment posted directly
        // to the server.
        MainActivityTest.pull(activity.findViewById(R.id.viewSwipe));
        StandIn.waitFor(() -> list.getAdapter().getCount() == count + 1);

        // A request with an unknown method must end in the try-again-later toast.
        activity.PostComments("getOther", "102");
        StandIn.waitFor(() -> "אנא נסה שוב מאוחר יותר".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void likeCountsOnceAndStays() throws Exception {
        MainActivityTest.post("create_comment", "method=addComment&statusID=103&username=avi&comment=like%20me&token=t");
        CommentsActivity activity = openFromFeed(2).get();
        ListView list = activity.findViewById(R.id.listViewComments);
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(last, null, list);
        // Reads the current like count first, so the test holds no matter what earlier runs added.
        int likes = Integer.parseInt(MainActivityTest.text(row, R.id.textViewNUmberdislike));
        int sent = StandIn.count("method=likes, statusID=103");
        // Two taps must count as one like: the number rises by one, the icon fills and the server
        // receives only one likes request.
        row.findViewById(R.id.relativeLayoutDislike).performClick();
        row.findViewById(R.id.relativeLayoutDislike).performClick();
        assertEquals("" + (likes + 1), MainActivityTest.text(row, R.id.textViewNUmberdislike));
        ImageView icon = row.findViewById(R.id.dislike);
        assertEquals(R.drawable.like_fill, shadowOf(icon.getDrawable()).getCreatedFromResId());
        StandIn.waitFor(() -> StandIn.count("method=likes, statusID=103") == sent + 1);
        // After the first request arrives, the sleep gives any second, unwanted request time to
        // show up before the count is checked.
        Thread.sleep(300);
        assertEquals(sent + 1, StandIn.count("method=likes, statusID=103"));

        // Opening the screen again shows the same count and the filled icon, so the like is kept
        // across visits.
        ListView again = openFromFeed(2).get().findViewById(R.id.listViewComments);
        View rowAgain = again.getAdapter().getView(last, null, again);
        assertEquals("" + (likes + 1), MainActivityTest.text(rowAgain, R.id.textViewNUmberdislike));
        ImageView iconAgain = rowAgain.findViewById(R.id.dislike);
        assertEquals(R.drawable.like_fill, shadowOf(iconAgain.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheCardAsAnImage() throws Exception {
        CommentsActivity activity = openFromFeed(0).get();
        // Runs the queued main-looper work before the share tap.
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing must open a chooser around an ACTION_SEND whose stream is a URI from the
        // fileprovider authority. That URI must be backed by a non-empty PNG in the cache
        // directory.
        bar(activity, R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.android.volley.fileprovider", uri.getAuthority());
        File image = new File(activity.getCacheDir(), "images/image.png");
        assertTrue(image.length() > 0);
    }

    @Test
    public void writeACommentFromTheCommentsScreen() throws Exception {
        ActivityController<CommentsActivity> comments = openFromFeed(3);
        final ListView list = comments.get().findViewById(R.id.listViewComments);
        final int before = list.getAdapter().getCount();
        // Clears the log first, so the ad check sees only entries written by this tap.
        ShadowLog.clear();
        bar(comments.get(), R.id.button_create_comment).performClick();
        // The write button must log that an interstitial was shown, under the tag Ads, before the
        // writing screen opens.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.contains("interstitial shown")));
        Intent intent = shadowOf(comments.get()).getNextStartedActivity();

        // With an empty user name, sending is refused with a toast asking the user to set a name.
        Memory.setUserName(RuntimeEnvironment.getApplication(), "");
        CreateCommentActivity nameless = Robolectric.buildActivity(CreateCommentActivity.class, intent).setup().get();
        ((EditText) nameless.findViewById(R.id.editText_craete_comment)).setText("hello");
        bar(nameless, R.id.textView_send).performClick();
        assertEquals("על מנת להגיב יש להגדיר שם משתמש.", ShadowToast.getTextOfLatestToast());

        Memory.setUserName(RuntimeEnvironment.getApplication(), "noa");
        // Pauses the comments screen while writing and resumes it afterwards, as when returning
        // from the writing screen. The resume is expected to reload the list.
        comments.pause();
        CreateCommentActivity create = Robolectric.buildActivity(CreateCommentActivity.class, intent).setup().get();
        EditText text = create.findViewById(R.id.editText_craete_comment);
        View send = bar(create, R.id.textView_send);
        text.setText("\n  \n ");
        // The counter shows #5 for newline, two spaces, newline and space, and whitespace-only
        // text is refused as invalid.
        assertEquals("#5", ((TextView) create.findViewById(R.id.textView1_num_of_letters)).getText().toString());
        send.performClick();
        assertEquals("טקסט לא חוקי.", ShadowToast.getTextOfLatestToast());
        text.setText("\nשמרו על עצמכם\n");
        int sent = StandIn.count("method=addComment");
        send.performClick();
        // The send button must be disabled right after a valid tap, and exactly one addComment
        // request must reach the server.
        assertFalse(send.isEnabled());
        StandIn.waitFor(create::isFinishing);
        assertEquals(sent + 1, StandIn.count("method=addComment"));

        comments.resume();
        StandIn.waitFor(() -> list.getAdapter().getCount() == before + 1);
        // The leading newline is stripped but the trailing one is kept, so the row's text ends
        // with a newline.
        assertEquals("שמרו על עצמכם\n", MainActivityTest.text(list.getAdapter().getView(before, null, list), R.id.textViewcommentMessage));
        ListView feed = MainActivityTest.startWithFeed().findViewById(R.id.listView);
        // The feed's fourth row must show the comment count raised by one as well.
        assertEquals("" + (before + 1), MainActivityTest.text(feed.getAdapter().getView(3, null, feed), R.id.textViewnumscomments));
    }
}
