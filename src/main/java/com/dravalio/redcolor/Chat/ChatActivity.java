/*
 * Runs a chat screen that talks to one server endpoint through Volley. Every action (login,
 * refresh, sendmsg, logout) goes through PostChat, which posts the method name with a token, a
 * timestamp, a hash and a clock time, and its response handler updates the screen. An accepted
 * login or refresh rebuilds the message list from the returned chatlog and shows how many people
 * are in the chat, an accepted send triggers a refresh, and an accepted logout empties the list.
 * The login button's click listener is swapped between login and logout behaviour as the state
 * changes. The logged-in flag is kept in Memory, so onResume can refresh at once, and a local
 * "refresh" broadcast also refetches while the activity is started.
 */
package com.dravalio.redcolor.Chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;
import com.dravalio.redcolor.Utils.Alerts;
import com.dravalio.redcolor.Utils.Memory;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    private static final String TAG = "RED-COLOR-NET";
    private Context context;
    private TextView loginButton;
    private TextView header;
    private EditText writeMessage;
    private TextView textViewSend;
    private TextView textviewCancel;
    private String username;
    private String token = "";
    private ListView listView;
    public AdapterChat adapterChat;
    private ArrayList<MessageChat> arrayList;
    /**
     * Acts on local broadcasts with action "refresh" between onStart and onStop and refetches the
     * chat log with the current time as unpadded "H:M". The token is read from Memory at that
     * moment rather than from the field.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int hours = new Time(System.currentTimeMillis()).getHours();
            int minutes = new Time(System.currentTimeMillis()).getMinutes();
            String time = hours + ":" + minutes;
            PostChat("refresh", Memory.getToken(context), time);
        }
    };
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setActionBar();
        Memory.checkToken(this);
        // The listeners and response handlers below read this field, and it is set before any of
        // them can run.
        context = this;
        clearNotification();
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
        // Gets the ad view defined in the layout.
        AdView adView = findViewById(R.id.adView);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        progressbar = findViewById(R.id.progressBarrr);
        writeMessage = findViewById(R.id.editText);
        textViewSend = findViewById(R.id.textViewsendmessage);
        textviewCancel = findViewById(R.id.textView11);
        listView = findViewById(R.id.listviewChatfeed);
        // The send label starts grey, and the text watcher turns it blue while the field holds
        // text and the user is logged in.
        textViewSend.setTextColor(Color.parseColor("#e0e0e0"));
        // Both values are read once here and the send check below compares against these copies;
        // token is read again by the login button and by onResume, username is not.
        username = Memory.getUserName(this);
        token = Memory.getToken(this);

        textviewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

            }
        });
        textViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three gates in order: the Memory login flag, a non-empty stored user name and
                // token, and a non-empty field. Only when all pass is the text cleaned and sent.
                if (Memory.isLogin(context)) {
                    if (username.equals("") || token.equals("")) {
                        Toast toast = Toast.makeText(ChatActivity.this, "על מנת להשתתף בצאט יש להגדיר שם משתמש.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    } else if (writeMessage.getText().toString().equals("")) {
                        Toast toast = Toast.makeText(ChatActivity.this, "שגיאה: ההודעה ריקה מתוכן.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    } else {
                        // Builds an unpadded "H:M" time such as "9:5", which AdapterChat pads for
                        // display.
                        int hours = new Time(System.currentTimeMillis()).getHours();
                        int minutes = new Time(System.currentTimeMillis()).getMinutes();
                        String time = hours + ":" + minutes;
                        // The regex drops each line made only of spaces or tabs, so "hi\n\n
                        // \nthere" becomes "hi\nthere". A message of only spaces with no newline
                        // passes the regex unchanged and is caught by the trim check below.
                        String txt =  writeMessage.getText().toString().replaceAll("(?m)^[ \t]*\r?\n", "");
                        if (!TextUtils.isEmpty(txt)) {
                            if (txt.length() > 0 && !txt.trim().isEmpty()) {
                                // The text is not passed here. PostChat reads writeMessage again
                                // when called, and the field is cleared only after the server
                                // confirms.
                                PostChat("sendmsg", token, time);
                            } else
                                Alerts.showToast(ChatActivity.this, "טקסט לא חוקי.", Toast.LENGTH_SHORT);
                        } else
                            Alerts.showToast(ChatActivity.this, "טקסט לא חוקי.", Toast.LENGTH_SHORT);
                    }
                } else {
                    Alerts.showToast(ChatActivity.this, "עליך להתחבר כדי לשלוח הודעה", Toast.LENGTH_SHORT);
                }
            }
        });
        writeMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The colour changes only while logged in, so a logged-out user keeps the grey
                // label even after typing.
                if (Memory.isLogin(context)) {
                    if (charSequence.length() > 0) {
                        textViewSend.setTextColor(Color.parseColor("#0099cc"));
                    } else {
                        textViewSend.setTextColor(Color.parseColor("#e0e0e0"));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Builds the custom bar while it is hidden and shows it at the end. It also assigns
     * loginButton and header, which PostChat and onResume use, so it has to run in onCreate before
     * those are reached.
     */
    private void setActionBar() {
        getSupportActionBar().hide();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.action_bar_chat, null);
        loginButton = mCustomView.findViewById(R.id.buttonstus);
        header = mCustomView.findViewById(R.id.textViewinfo);

        RelativeLayout exitButton = mCustomView.findViewById(R.id.btnExit);
        loginButton.setText("התחבר");
        header.setText("צאט");
        // First-click behaviour: with a stored token it posts login and then replaces this
        // listener, so the next click posts logout using the token field. Without a token it only
        // shows an error toast, and the header keeps the connecting text set just above.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                header.setText("מתחבר...");
                token = Memory.getToken(context);
                if (!token.equals("")) {
                    String time = getTime();
                    PostChat("login", token, time);

                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String logoutTime = getTime();
                            PostChat("logout", token, logoutTime);

                        }
                    });
                } else
                    Alerts.showToast(ChatActivity.this, "בעיה: נסה שוב או מאוחר יותר", Toast.LENGTH_SHORT);
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().show();
    }

    /**
     * Formats the current local time as zero-padded "HH:mm", for example "09:05", unlike the
     * unpadded "H:M" strings built elsewhere. Either form can be sent as the time parameter.
     */
    public String getTime() {

        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(now);
    }

    /**
     * Sends one POST to Network.DOMAIN + Network.CHAT through the MySingleton queue and handles
     * the answer asynchronously. The message text is captured here, at call time, so a later edit
     * of the field does not change what is sent.
     */
    public void PostChat(final String method, final String token, final String time) {
        progressbar.setVisibility(View.VISIBLE);
        final String txt =  writeMessage.getText().toString().replaceAll("(?m)^[ \t]*\r?\n", "");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.CHAT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply counts only when it echoes the requested method and reports
                            // status "ok". Any other reply shows a toast and closes the activity,
                            // and so do unparsable replies and network errors.
                            if (jsonObject.getString("method").equals(method) && jsonObject.getString("status").equals("ok")) {
                                // The progress bar shown at the start of PostChat is hidden only
                                // on this accepted path.
                                progressbar.setVisibility(View.GONE);
                                // login and refresh share handling: both mark the user as logged
                                // in, show the "inchat" count and replace the adapter with one
                                // built from the returned chatlog.
                                if (jsonObject.getString("method").equals("login") || jsonObject.getString("method").equals("refresh")) {
                                    Memory.setLogin(context, true);

                                    String people = jsonObject.getString("inchat");
                                    header.setText((people + " מחוברים "));
                                    loginButton.setText("התנתק");
                                    adapterChat = new AdapterChat(context, parseJson(jsonObject));
                                    listView.setAdapter(adapterChat);
                                } else if (jsonObject.getString("method").equals("sendmsg")) {
                                    // A confirmed send refetches the log with the same time and
                                    // then clears the field. The refresh posts no msg parameter,
                                    // so the text it captures is not sent.
                                    PostChat("refresh", token, time);
                                    writeMessage.setText("");
                                } else if (jsonObject.getString("method").equals("logout")) {
                                   // Logout resets the state: the flag goes false, an empty
                                   // adapter replaces the list, both labels return to their
                                   // starting values and the listener goes back to the login flow.
                                   Memory.setLogin(context, false);
                                    AdapterChat adapterChat = new AdapterChat(context, new ArrayList<MessageChat>());
                                    listView.setAdapter(adapterChat);
                                    loginButton.setText("התחבר");
                                    header.setText("צאט");
                                    loginButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            header.setText("מתחבר...");
                                            // This local token shadows the field, so the field
                                            // keeps its earlier value. The logout listener
                                            // installed below reads the token from Memory instead.
                                            String token = Memory.getToken(context);
                                            if (!token.equals("")) {
                                                String time = getTime();
                                                PostChat("login", token, time);

                                                loginButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        String logoutTime = getTime();
                                                        PostChat("logout", Memory.getToken(context), logoutTime);

                                                    }
                                                });
                                            } else
                                                Alerts.showToast(ChatActivity.this, "בעיה:נסה שוב או נסה מאוחר יותר", Toast.LENGTH_SHORT);
                                        }
                                    });
                                }
                            } else {
                                Alerts.showToast(ChatActivity.this, "בעיה: נסה שוב או מאוחר יותר", Toast.LENGTH_SHORT);
                                finish();
                            }
                        } catch (Exception e) {
                            Alerts.showToast(ChatActivity.this, "problem: parse json problem:" + e.toString(), Toast.LENGTH_SHORT);
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Alerts.showToast(ChatActivity.this, "Error withe server: " + error.toString(), Toast.LENGTH_SHORT);
                finish();
            }
        }) {
            // Volley calls this while it builds the request body, so the timestamp is taken then
            // and not when PostChat was called. The hash is computed by Network.getHash from that
            // same timestamp string.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                String timestamp = "" + new Timestamp(System.currentTimeMillis()).getTime();
                String hash = Network.getHash(timestamp);
                params.put("token", token);
                params.put("ts", timestamp);
                params.put("hash", hash);
                params.put("method", method);
                params.put("time", time);
                // Only login adds os, and only sendmsg adds the captured text and the stored user
                // name.
                if (method.equals("login")) {
                    params.put("os", "1");
                }
                if (method.equals("sendmsg")) {
                    params.put("msg", txt);
                    params.put("username", Memory.getUserName(ChatActivity.this));
                }
                return params;
            }
        };
        MySingleton.getInstance(this.getApplicationContext()).addToRequestQueue(stringRequest);

    }


    /**
     * Maps each chatlog entry's username, time and msg fields into a MessageChat, in array order.
     * If chatlog is missing or an entry lacks a field, a toast is shown and finish is called, and
     * the entries read before the failure are still returned.
     */
    public ArrayList<MessageChat> parseJson(JSONObject jsonObject) {
        ArrayList<MessageChat> messageChatArrayList = new ArrayList<MessageChat>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("chatlog");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                MessageChat messageChat = new MessageChat(entry.getString("username"), entry.getString("time"), entry.getString("msg"));
                messageChatArrayList.add(messageChat);
            }
        } catch (Exception e) {
            Alerts.showToast(this, "Problem parse json error:" + e.toString(), Toast.LENGTH_SHORT);
            finish();
        }

        return messageChatArrayList;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so refresh broadcasts are acted on only
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("refresh"));

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If Memory still reports a login, the screen refreshes at once and the button is put into
        // its logout state, because onCreate starts it as a login button.
        if (Memory.isLogin(this)) {
            token = Memory.getToken(this);
            int hours = new Time(System.currentTimeMillis()).getHours();
            int minutes = new Time(System.currentTimeMillis()).getMinutes();
            String time = hours + ":" + minutes;
            PostChat("refresh", token, time);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int hours = new Time(System.currentTimeMillis()).getHours();
                    int minutes = new Time(System.currentTimeMillis()).getMinutes();
                    String time = hours + ":" + minutes;
                    PostChat("logout", token, time);
                }
            });
            loginButton.setText("התנתק");
        }

    }

    /**
     * Cancels every notification this app has posted when the chat screen is created.
     */
    public void clearNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
