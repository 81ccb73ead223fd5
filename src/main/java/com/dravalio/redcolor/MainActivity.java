/*
 * Runs the main screen: it loads a feed of alerts from the server into a list, opens the comments
 * screen for a tapped alert, and offers chat, settings and a live radio stream from a custom
 * action bar. onCreate wires all views and listeners, then fetches the feed with GetFeed only when
 * a connection is present, and parseJson turns the reply into Alert items for MyAdapter. Radio
 * playback runs in PlayRadio off the main thread and shares the mp player with the dialog's stop
 * button and onDestroy. A local "stop_radio" broadcast from PlayRadio makes mMessageReceiver close
 * the dialog, and interstitial ads come from the static General instance gen.
 */
package com.dravalio.redcolor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dravalio.redcolor.Chat.ChatActivity;
import com.dravalio.redcolor.CommentsScreen.CommentsActivity;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.SettingsScreen.SettingsActivity;
import com.dravalio.redcolor.Utils.Alerts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    final static private String TAG = "RED-COLOR-NET";
    private Context context;
    private MyAdapter feedAdapter;
    public ListView listView;
    public MediaPlayer mp;
    private AlertDialog alertDialogRadio;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it outlives this activity: only the first onCreate in a process calls
     * General.init, which counts one launch, and later ones reuse it through loadIntroAdAndWait.
     */
    public static General gen;

    /**
     * On API 33 and up, does nothing if notifications are already allowed, shows an explaining
     * dialog before asking when the system says a rationale is due, and otherwise asks at once;
     * both requests use code 100.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                new android.app.AlertDialog.Builder(this)
                        .setTitle("הרשאות להתראות")
                        .setMessage("יש לאשר הרשאה להתראות לקבלת התראות בזמן אמת.")
                        .setPositiveButton("אוקיי", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the context field, which onCreate sets before it calls this
                                // method.
                                ActivityCompat.requestPermissions((Activity) context,
                                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
                            }
                        }).create().show();

            } else {
                // Directly ask for the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 100);
            }
        }
    }

    /**
     * Asks Firebase Messaging for the current registration token; the result is only logged, and a
     * failure is logged with its exception.
     */
    public void refreshToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        Log.e("FCM","new token from main");
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("ON onCreate","OM onCreate");
        overridePendingTransition(R.anim.slideup, R.anim.slidedown);
        setContentView(R.layout.activity_main);
        MobileAds.initialize(this);
        // Must be set before any listener runs, since the click handlers, showRadioDialog and
        // PlayRadio all use it.
        context = this;
        // gen is null only on the first creation in the process, so later creations skip init and
        // recreating this screen does not raise the run count.
        if (gen == null) {
            gen = General.init(getApplicationContext());
            gen.loadIntroAd(this);
        }else{
            gen.loadIntroAdAndWait(this);
        }
        refreshToken();
        // set admob
        AdView mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        setActionBar();
        // listView and refreshLayout must be found before GetFeed runs, since it drives the
        // refresh spinner and sets the list's adapter.
        listView = findViewById(R.id.listView);
        refreshLayout = findViewById(R.id.refresh);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // For the first kRunCount launches, a loaded interstitial is shown on each tap
                // before the comments screen opens.
                gen.showAdIfNeeded(context);
                Intent m = new Intent(MainActivity.this, CommentsActivity.class);
                // position indexes the adapter's list. The list has no adapter until GetFeed
                // succeeds, so feedAdapter is set whenever a click arrives. Every extra but "type"
                // (an int) is sent as a string, and "time" and "date" both carry the alert's date.
                m.putExtra("id", "" + feedAdapter.getArrayList().get(position).getId());
                m.putExtra("alert", "" + feedAdapter.getArrayList().get(position).getMessage());
                m.putExtra("time", "" + feedAdapter.getArrayList().get(position).getDate());
                m.putExtra("date", "" + feedAdapter.getArrayList().get(position).getDate());
                m.putExtra("num", "" + feedAdapter.getArrayList().get(position).getNumComments());
                m.putExtra("type", feedAdapter.getArrayList().get(position).getType());
                MainActivity.this.startActivity(m);
            }
        });

        // Pulling down the list reloads the feed with the same method token.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                GetFeed("getFeed");
            }
        });

        // Lets PlayRadio close the radio dialog when it finishes. It is paired with the unregister
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("stop_radio"));


        // check internet
        if (!Network.isInternetAvailable(this))
        {
            // Without a connection the screen closes without fetching; the receiver was registered
            // above, so onDestroy still has one to unregister.
            finish();
            Alerts.showToast(MainActivity.this, "בדוק את חיבורך לאינטרנט.", Toast.LENGTH_SHORT);
        }
        else {
            GetFeed("getFeed");

        }

        askNotificationPermission();
    }

    /**
     * Hides the action bar while swapping in the custom layout and shows it again at the end;
     * getSupportActionBar must not be null, so the theme has to supply an action bar.
     */
    private void setActionBar() {

        getSupportActionBar().hide();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View v = inflater.inflate(R.layout.action_bar_main, null);
        TextView chat = v.findViewById(R.id.textViewChat);
        TextView radio = v.findViewById(R.id.textViewradio);
        radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRadioDialog();
            }
        });
        ImageView imageSettings = v.findViewById(R.id.button_settings);
        imageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens settings, then lets General show its interstitial if this launch is within
                // kRunCount.
                Intent m = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(m);
                gen.showAdIfNeeded(context);

            }
        });

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent m = new Intent(MainActivity.this, ChatActivity.class);
                MainActivity.this.startActivity(m);
                gen.showAdIfNeeded(context);
            }
        });

        //assign the view to the actionbar
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);

        getSupportActionBar().show();


    }

    /**
     * Builds a fresh bottom dialog on each call and stores it in alertDialogRadio, so the cancel
     * and stop buttons and the broadcast receiver all close the latest one. Because it is not
     * cancelable, back presses and outside taps leave it open.
     */
    public void showRadioDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.radio_layout_dialog,null);

        RelativeLayout relativeLayoutStart;
        RelativeLayout relativeLayoutStop;
        RelativeLayout relativeLayoutCancel;

        relativeLayoutStart = dialogView.findViewById(R.id.relative_layout_start);
        relativeLayoutStop = dialogView.findViewById(R.id.relative_layout_stop);
        relativeLayoutCancel = dialogView.findViewById(R.id.relative_layout_cancel);
        final ProgressBar loading = dialogView.findViewById(R.id.progressBarRadio);
        loading.setVisibility(View.INVISIBLE);

        // click on start
        relativeLayoutStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Each tap starts another task, which releases the previous player and
                    // assigns a new one to mp.
                    new PlayRadio().execute("");
                // The spinner stays visible until the dialog closes; nothing in this dialog hides
                // it again.
                loading.setVisibility(View.VISIBLE);
            }
        });

        // click on cancel
        relativeLayoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogRadio.dismiss();
            }
        });

        // click on stop button
        relativeLayoutStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop keeps the player object; it is released by the next PlayRadio run or by
                // onDestroy.
                if (mp != null)
                    mp.stop();
                alertDialogRadio.dismiss();
            }
        });

        builder.setView(dialogView);
        builder.setCancelable(false);

        // create alert dialog
        alertDialogRadio = builder.create();
        // Window styling is applied to the created dialog, so it follows builder.create(); the
        // gravity change takes effect only once it is written back with setAttributes.
        alertDialogRadio.getWindow().setWindowAnimations(R.style.Dialog_Animation);
        alertDialogRadio.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams wlp = alertDialogRadio.getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM;

        alertDialogRadio.getWindow().setAttributes(wlp);

        alertDialogRadio.show();
    }


    private class PlayRadio extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * prepare() blocks until the stream is ready, which is why this runs off the main thread.
         * A "radio_url" value in preferences "s" replaces the default stream. An error is
         * printed and gives "error", so that a toast tells of it.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                if (mp != null)
                    mp.release();
                mp = new MediaPlayer();
                // The stream type has to be set before prepare() for it to apply.
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

                String url = "http://glzwizzlv.bynetcdn.com/glz_mp3?awCollectionId=misc&awEpisodeId=glz.mp3";
                url = context.getSharedPreferences("s", MODE_PRIVATE).getString("radio_url", url);

                mp.setDataSource(url);
                mp.prepare();
                mp.setLooping(false);
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String xml) {
            // Any non-empty result means doInBackground failed, so a toast is shown; for example,
            // a stream that cannot be prepared returns "error".
            if (!xml.equals(""))
                Alerts.showToast(context, "בדוק את חיבורך לאינטרנט", Toast.LENGTH_SHORT);
            // The broadcast goes out after success and failure alike, so the radio dialog closes
            // either way while a started stream keeps playing; mMessageReceiver does not read the
            // "message" extra.
            Intent intent = new Intent("stop_radio");
            intent.putExtra("message", "This is my message!");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Posts to the feed URL with a timestamp, a hash of that timestamp and methodToken, turning
     * the refresh spinner on first. A reply replaces the list only when its "method" echoes
     * methodToken and its "status" is "ok"; for example, a reply with status "fail" stops the
     * spinner but keeps the old list.
     */
    public void GetFeed(final String methodToken) {
        refreshLayout.setRefreshing(true);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.FEED,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String method = jsonObject.getString("method");
                            String status = jsonObject.getString("status");

                            if (method.equals(methodToken) && status.equals("ok"))
                            {
                                // A new adapter is built on each success, and feedAdapter and the
                                // list are set together, so the click handler indexes the same
                                // items the list shows.
                                feedAdapter = new MyAdapter(context, parseJson(jsonObject));
                                listView.setAdapter(feedAdapter);
                            }
                            // Any reply that parses stops the spinner, refused or not.
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        } catch (final Exception e) {
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            Log.v(TAG, "error parse json " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures stop the spinner and show the same connection toast as
                // PlayRadio's failure.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                Log.v("TAG", error.toString());
                Alerts.showToast(MainActivity.this, "בדוק את חיבורך לאינטרנט", Toast.LENGTH_SHORT);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The hash is computed from the same timestamp sent in "ts", so both values must
                // come from one getTimestamp call.
                String timestamp = Network.getTimestamp();
                params.put("ts", timestamp);
                params.put("hash", Network.getHash(timestamp));
                params.put("method", methodToken);
                return params;
            }
        };

        // Sends the request through the shared queue held by MySingleton, which is given the
        // application context.
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Builds one Alert per "feed" entry, parsing "type" and "count" from strings to ints. Parsing
     * stops at the first bad entry: if entry 3 of 5 has a non-numeric "count", two items come
     * back, and a reply with no "feed" array gives an empty list.
     */
    public ArrayList<Alert> parseJson(JSONObject response) {

        ArrayList<Alert> items = new ArrayList<Alert>();
        JSONArray feed = null;
        try {
            feed = response.getJSONArray("feed");
            for (int k = 0; k < feed.length(); k++) {
                JSONObject entry = feed.getJSONObject(k);
                items.add(new Alert(entry.getString("id"), Integer.parseInt(entry.getString("type")), entry.getString("message"), entry.getString("date"), Integer.parseInt(entry.getString("count"))));
            }
        } catch (Exception e) {
            // keep the items parsed so far
        }
        return items;
    }

    /**
     * Closes the most recent radio dialog when PlayRadio broadcasts "stop_radio".
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (alertDialogRadio != null)
                alertDialogRadio.dismiss();
        }
    };

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Releases the player so the stream does not keep playing after the screen is gone.
        if (mp != null)
            mp.release();
        super.onDestroy();
    }


}
