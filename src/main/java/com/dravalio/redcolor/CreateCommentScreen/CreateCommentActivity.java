/*
 * Lets the user write a comment on the item whose id arrives in the launching intent's "id" extra,
 * and posts it to the server. onCreate sets up the layout, the ad and the custom action bar, then
 * attaches a text watcher that uses the send view found by setActionBar, so that order must hold.
 * Each edit recolors the send view and, while text is present, attaches the click handler that
 * checks the saved name and text before calling PostCreateComment. The server's reply re-enables
 * sending, and a reply that echoes the same method with status "ok" closes the screen.
 */
package com.dravalio.redcolor.CreateCommentScreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dravalio.redcolor.General;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;
import com.dravalio.redcolor.Utils.Alerts;
import com.dravalio.redcolor.Utils.Memory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CreateCommentActivity extends AppCompatActivity {

    private static final String TAG = "RED-COLOR-NET";
    public static General gen;
    public Context context;
    public String username;

    private TextView textView, textViewNumOfLetters, textViewSend;
    private EditText editText;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slideup, R.anim.slidedown);
        setContentView(R.layout.activity_create_comment);
        // Must run before the watcher below can fire, because this is where textViewSend is
        // assigned.
        setActionBar();
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        context = this;
        editText = findViewById(R.id.editText_craete_comment);

        textViewNumOfLetters = findViewById(R.id.textView1_num_of_letters);
        textView = findViewById(R.id.textViewNameUserName);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras holding "id". This value is later sent as the
        // request's statusID.
        id = bundle.getString("id");

        // Get username from memory
        username = Memory.getUserName(this);
        textView.setText(username);
        Memory.checkToken(this);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Send works only while the field holds at least one character. The click listener
                // is attached again on every change, and setting it to null in the else branch
                // makes taps do nothing once the field is empty.
                if (editText.getText().length() > 0) {
                    textViewSend.setTextColor(Color.parseColor("#e53935"));
                    textViewSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty saved name blocks posting with a toast, and nothing is
                            // sent.
                            if (username.equals("")) {
                                Alerts.showToast(CreateCommentActivity.this, "על מנת להגיב יש להגדיר שם משתמש.", Toast.LENGTH_SHORT);
                            } else {
                                // In multiline mode this removes every line holding only spaces or
                                // tabs, together with its line break. For example "hi\n  \nthere"
                                // becomes "hi\nthere", and "\n\nhi" becomes "hi".
                                String tempText = editText.getText().toString().replaceAll("(?m)^[ \t]*\r?\n", "");

                                // Whitespace that the regex leaves, such as "  " with no line
                                // break after it, trims to empty and is rejected here.
                                if (TextUtils.isEmpty(tempText) || tempText.length() == 0 || tempText.trim().isEmpty()) {
                                    Alerts.showToast(CreateCommentActivity.this, "טקסט לא חוקי.", Toast.LENGTH_SHORT);
                                } else {

                                    // Request create message. Send stays off until the reply.
                                    textViewSend.setEnabled(false);
                                    PostCreateComment("addComment", username, Memory.getToken(context), tempText, id);
                                }
                            }
                        }
                    });
                } else {
                    textViewSend.setTextColor(Color.parseColor("#e0e0e0"));
                    textViewSend.setOnClickListener(null);
                }
                // The counter shows the raw length before blank lines are stripped, so "hi\n\n"
                // displays "#4".
                int num = editText.getText().length();
                textViewNumOfLetters.setText("#" + num);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Replaces the action bar's default title and home views with a custom layout, in which the
     * back area closes the screen. It keeps the send view for the text watcher. A support action
     * bar must exist, otherwise the first call fails.
     */
    private void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.action_bar_create_comment, null);
        RelativeLayout button = customView.findViewById(R.id.button_back_from_create_comments);
        textViewSend = customView.findViewById(R.id.textView_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    // #####################################   Comment Request - Start  ###########################################

    public void PostCreateComment(final String methodToken, final String username, final String token, final String message, final String statusID) {


        // Posts a form to Network.DOMAIN + Network.CREATE_COMMENT through the shared queue.
        // methodToken is sent as "method" and is also compared with the reply's "method" field.
        StringRequest request = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.CREATE_COMMENT,
                new Response.Listener<String>() {

                    public void onResponse(String response) {
                        // Send is re-enabled before parsing, so the user can try again after any
                        // reply, even one that cannot be parsed.
                        textViewSend.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(response);
                            // Any other well-formed reply leaves the screen open with no message.
                            // A body that is not JSON, or lacks "method" or "status", goes to the
                            // catch and shows the error toast.
                            if (json.getString("method").equals(methodToken)) {
                                if (json.getString("status").equals("ok")) {
                                    Intent returnIntent = new Intent();

                                    // The calling activity receives this result code with an empty
                                    // intent when the screen finishes.
                                    setResult(Activity.RESULT_CANCELED, returnIntent);
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            Alerts.showToast(CreateCommentActivity.this, "שגיאה: אנא נסה שוב מאוחר יותר.", Toast.LENGTH_SHORT);
                        }
                    }
                }, new Response.ErrorListener() {

            // A network error leaves the screen open and shows the error toast.
            public void onErrorResponse(VolleyError error) {
                textViewSend.setEnabled(true);
                Alerts.showToast(CreateCommentActivity.this, "שגיאה: אנא נסה שוב מאוחר יותר.", Toast.LENGTH_SHORT);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                // These values are built when Volley asks for the request body, not when the
                // request object is created.
                String timestamp = Network.getTimestamp();
                String hash = Network.getHash(timestamp);

                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("comment", message);
                params.put("token", token);
                params.put("ts", timestamp);
                params.put("hash", hash);
                params.put("statusID", statusID);
                params.put("method", methodToken);

                return params;
            }
        };

        // The request is queued on the app-wide singleton, which gets the application context so
        // it does not hold this activity.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

// #####################################   Comment Request - End  ###########################################


}
