/*
 * Robolectric tests that drive ChatActivity through its own buttons against the StandIn server,
 * which starts once for the whole class. The helpers open the screen and log in, type and send
 * text, and read a row's horizontal gravity. The tests check the header, the button label, the log
 * rows, what the server received and the toasts for refused or failed sends. Requests finish
 * asynchronously, so any check that depends on the server goes through StandIn.waitFor instead of
 * asserting at once.
 */
package com.dravalio.redcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravalio.redcolor.Chat.ChatActivity;
import com.dravalio.redcolor.Utils.Memory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @BeforeClass
    public static void server() throws Exception {
        // The server starts once per class, so messages posted by one test remain for the next.
        // The tests therefore count rows relative to a before value instead of expecting fixed
        // totals.
        StandIn.start();
    }

    static TextView loginButton(ChatActivity chat) {
        return CommentsTest.bar(chat, R.id.buttonstus);
    }

    /** Opens the chat as the main screen does and logs in with the button. */
    static ChatActivity loggedIn() throws Exception {
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Idling the main looper runs the work queued during setup before the login tap.
        shadowOf(Looper.getMainLooper()).idle();
        loginButton(chat).performClick();
        final ListView list = chat.findViewById(R.id.listviewChatfeed);
        // The test takes a non-null adapter on the list as the sign that the log has loaded.
        StandIn.waitFor(() -> list.getAdapter() != null);
        return chat;
    }

    /** Types the text and taps send. */
    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.editText)).setText(text);
        chat.findViewById(R.id.textViewsendmessage).performClick();
    }

    static int gravity(ListView list, int position) {
        // Masking with HORIZONTAL_GRAVITY_MASK drops the vertical bits, so only LEFT or RIGHT is
        // compared.
        return ((LinearLayout) list.getAdapter().getView(position, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void loginShowsTheLogAndSendAddsToIt() throws Exception {
        // Posts a message from another user straight to the server, so the log has a known last
        // row before login.
        MainActivityTest.post("chat", "method=sendmsg&token=x&time=9:5&username=other&msg=hi");
        Memory.setUserName(RuntimeEnvironment.getApplication(), "dana");
        ChatActivity chat = loggedIn();
        TextView header = CommentsTest.bar(chat, R.id.textViewinfo);
        // The header must be a number followed by the connected-users word, with an optional
        // trailing space.
        assertTrue(header.getText().toString().matches("\\d+ מחוברים ?"));
        assertEquals("התנתק", loginButton(chat).getText().toString());
        final ListView list = chat.findViewById(R.id.listviewChatfeed);
        final int before = list.getAdapter().getCount();
        View last = list.getAdapter().getView(before - 1, null, list);
        assertEquals("hi", MainActivityTest.text(last, R.id.textViewMSGmessage));
        // The posted time 9:5 must show zero-padded as 09:05.
        assertEquals("09:05", MainActivityTest.text(last, R.id.textViewMSGtime));
        // Another user's line is aligned left; the line this user sends is checked for right
        // alignment below.
        assertEquals(Gravity.LEFT, gravity(list, before - 1));

        // The leading newlines and spaces must be stripped before sending. The server log and the
        // new row both show only the text, and the input field ends up empty.
        send(chat, "\n  \nשלום לכולם");
        StandIn.waitFor(() -> list.getAdapter().getCount() == before + 1);
        assertTrue(StandIn.log().contains("msg=שלום לכולם, time="));
        assertEquals("שלום לכולם", MainActivityTest.text(list.getAdapter().getView(before, null, list), R.id.textViewMSGmessage));
        assertEquals(Gravity.RIGHT, gravity(list, before));
        assertEquals("", ((EditText) chat.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void sendIsRefusedWhenLoggedOutEmptyOrBlank() throws Exception {
        Memory.setUserName(RuntimeEnvironment.getApplication(), "dana");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Records the number of sends before three refused attempts. The sleep further down gives
        // any stray request time to arrive, so an unchanged count shows that none of them was
        // sent.
        int sent = StandIn.count("method=sendmsg");
        send(chat, "hi");
        // Before login, any send is refused with a toast.
        assertEquals("עליך להתחבר כדי לשלוח הודעה", ShadowToast.getTextOfLatestToast());

        chat = loggedIn();
        send(chat, "");
        // Empty text and whitespace-only text produce two different toasts.
        assertEquals("שגיאה: ההודעה ריקה מתוכן.", ShadowToast.getTextOfLatestToast());
        send(chat, " \n  ");
        assertEquals("טקסט לא חוקי.", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(sent, StandIn.count("method=sendmsg"));
    }

    @Test
    public void refreshBroadcastAndReopeningReloadTheLog() throws Exception {
        final ListView list = loggedIn().findViewById(R.id.listviewChatfeed);
        final int before = list.getAdapter().getCount();
        MainActivityTest.post("chat", "method=sendmsg&token=x&time=10:00&username=other&msg=news");
        // The local "refresh" broadcast must make the open chat fetch the log again and pick up
        // the message posted directly to the server.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("refresh"));
        StandIn.waitFor(() -> list.getAdapter().getCount() == before + 1);

        // A new instance of the screen shows the same log and the logged-in label, so the login
        // state outlasts the screen.
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class).setup().get();
        final ListView again = reopened.findViewById(R.id.listviewChatfeed);
        StandIn.waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == before + 1);
        assertEquals("התנתק", loginButton(reopened).getText().toString());
    }

    @Test
    public void logoutEmptiesTheListAndLogsInAgain() throws Exception {
        final ChatActivity chat = loggedIn();
        final ListView list = chat.findViewById(R.id.listviewChatfeed);
        // A second tap on the same button logs out, empties the list and switches the label back.
        // A third tap logs in again.
        loginButton(chat).performClick();
        StandIn.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals("התחבר", loginButton(chat).getText().toString());
        loginButton(chat).performClick();
        StandIn.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("התנתק", loginButton(chat).getText().toString());
    }

    @Test
    public void anotherStatusOrNoServerClosesTheChat() throws Exception {
        final ChatActivity chat = loggedIn();
        // The test expects a status the server does not know to make it answer with an error,
        // after which the screen shows a toast and finishes.
        chat.PostChat("other", Memory.getToken(chat), "10:00");
        StandIn.waitFor(chat::isFinishing);
        assertEquals("בעיה: נסה שוב או מאוחר יותר", ShadowToast.getTextOfLatestToast());

        // With the server stopped the login fails and the screen finishes. The finally block
        // restarts the server so later tests still have one.
        StandIn.stop();
        try {
            final ChatActivity offline = Robolectric.buildActivity(ChatActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            loginButton(offline).performClick();
            StandIn.waitFor(offline::isFinishing);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error withe server"));
        } finally {
            StandIn.start();
        }
    }
}
