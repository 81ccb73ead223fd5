/*
 * Lets the user pick one of four kinds of test push from a list and asks the server to send it.
 * The screen swaps the settings action bar for its own bar, with a back button and a send button.
 * Sending posts the chosen row index, the saved token, a timestamp and its hash with Volley. A
 * blocking progress dialog stays up until a reply or an error arrives. On Android 13 and later it
 * also asks for notification permission, and it listens for local "NOW" broadcasts while resumed.
 */
package com.dravalio.redcolor.SettingsScreen.Bdika;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;
import com.dravalio.redcolor.SettingsScreen.SettingsActivity;
import com.dravalio.redcolor.Utils.Alerts;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SelfBdikaFragment extends Fragment {
    private static final String TAG = "RED-COLOR-NET";
    /**
     * List of the four test kinds. A tap marks one row and records its index.
     */
    private ListView listViewSelfbdika;

    /**
     * Non-cancelable dialog, shown while a test request is in flight and dismissed in every reply
     * path.
     */
    ProgressDialog loading;
    SelfBdikaAdapter selfBdikaAdapter;
    ArrayList<SelfBdika> selfBdikaslist;

    /**
     * Index of the chosen row (0 to 3), sent as the "type" parameter. It starts at 0, so sending
     * before any tap asks for the first kind.
     */
    private int selected;

    /**
     * Set in setActionBar, which must run before any row tap, because the tap handler recolors it.
     */
    TextView btnSend;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_self_bdika, container, false);

        // Builds the custom bar first, so btnSend exists before the list listener can use it.
        setActionBar();
        askNotificationPermission();

        // Every row starts unmarked. A row's position is the type number sent to the server.
        selfBdikaslist = new ArrayList<>();
        selfBdikaslist.add(new SelfBdika(0, "צבע אדום"));
        selfBdikaslist.add(new SelfBdika(0, "עדכון מצב"));
        selfBdikaslist.add(new SelfBdika(0, "הודעה כללית"));
        selfBdikaslist.add(new SelfBdika(0, "הודעה אישית"));
        loading = new ProgressDialog(getActivity());
        loading.setTitle("שולח");
        loading.setMessage("אנא המתן...");
        loading.setCancelable(false);



        listViewSelfbdika = v.findViewById(R.id.listViewSelfBdika);
        listViewSelfbdika.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        selfBdikaAdapter = new SelfBdikaAdapter(getActivity(), selfBdikaslist );
        listViewSelfbdika.setAdapter(selfBdikaAdapter);
        listViewSelfbdika.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // The list position is the value later sent as "type".
                selected = position; // The item position
                btnSend.setTextColor(Color.parseColor("#e53935"));


                // Clears every mark so only the tapped row stays marked.
                for(SelfBdika a : selfBdikaslist)
                    a.setClick(0);


                selfBdikaslist.get(position).setClick(1);
                // Gives the adapter the same list object again, then redraws so the marks show.
                selfBdikaAdapter.setArrayList(selfBdikaslist);
                selfBdikaAdapter.notifyDataSetChanged();

            }

        });


        return v;
    }

    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Three cases: already granted (only logged), rationale needed (explain in a dialog
            // first), or ask at once.
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {

                Log.v("notification", "1");

            } else if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                Log.v("notification", "2");

                // Pre-permission education.
                new AlertDialog.Builder(getActivity())
                        .setTitle("הרשאות להתראות")
                        .setMessage("יש לאשר הרשאה להתראות לקבלת התראות בזמן אמת.")
                        .setPositiveButton("אוקיי", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request goes through the activity, so its result, with
                                // request code 100, goes to the activity's permission callback.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                                        100);
                            }
                        })
                        .create()
                        .show();


            } else {
                Log.v("notification", "3");

                // You can directly ask for the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        100);
            }
        }
    }


    private void setActionBar() {
        // Needs the host to be a SettingsActivity; any other activity fails this cast.
        final ActionBar actionbar = ((SettingsActivity) getActivity()).getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.action_bar_self_bdika, null);

        RelativeLayout backButton;


        backButton = view.findViewById(R.id.button_back_from_self_bdika);
        btnSend = view.findViewById(R.id.textView_send);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaves this screen and restores the settings bar, because this fragment replaced
                // it with its own.
                getFragmentManager().popBackStack();
                setActionBarParent();

            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                loading.show();

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SETTINGS", 0);
                String token = sharedPreferences.getString("token", "");
                // With no saved token, no request is sent and the dialog is just closed.
                if (!token.equals(""))


                    PostSave("testPush", token, selected + "");

                else
                    loading.dismiss();

            }
        });

        actionbar.setCustomView(view);
        actionbar.setDisplayShowCustomEnabled(true);


    }

    /**
     * Rebuilds the settings screen's own bar. Its back button closes the whole activity instead of
     * popping a fragment.
     */
    private void setActionBarParent() {
        final ActionBar actionbar = ((SettingsActivity) getActivity()).getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.action_bar_settings, null);

        RelativeLayout backButton;


        backButton = view.findViewById(R.id.button_back_from_settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) v.getContext()).finish();

            }
        });

        actionbar.setCustomView(view);
        actionbar.setDisplayShowCustomEnabled(true);


    }

    /**
     * Posts the test request. methodToken goes out as "method", and a reply is only checked if it
     * echoes that same method.
     */
    public void PostSave(final String methodToken, final String token, final String type) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.TEST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A status other than "ok", a parse failure or a missing key shows
                            // an error toast. The dialog is still dismissed below.
                            JSONObject reply = new JSONObject(response);
                            String method = reply.getString("method");
                            // A reply with a different method shows no message, but the dialog is
                            // still dismissed below.
                            if (method.equals(methodToken)) {

                                String status = reply.getString("status");


                                // A success shows no message.
                                if (status.equals("ok")) {

                                } else {
                                    Alerts.showToast(getActivity(), "שגיאה, אנא נסו שוב במועד מאוחר יותר.", Toast.LENGTH_SHORT);
                                }
                            }
                        } catch (Exception e) {
                            Alerts.showToast(getActivity(), "שגיאה, אנא נסו שוב במועד מאוחר יותר.", Toast.LENGTH_SHORT);
                        }

                        loading.dismiss();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this on network or HTTP errors. The dialog closes and a
                        // connectivity message is shown.
                        loading.dismiss();
                        Alerts.showToast(getActivity(), "בדוק את חיבורת לאינטרנט", Toast.LENGTH_SHORT);


                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                // Milliseconds since the epoch, as a decimal string. Network.getHash signs the
                // same string, and both go out as "ts" and "hash".
                String ts = timestamp.getTime() + "";
                params.put("type", type);
                params.put("token", token);
                String hash = Network.getHash(ts);
                params.put("ts", ts);
                params.put("hash", hash);
                params.put("method", methodToken);


                return params;
            }
        };

        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }

    // Handler for local broadcasts with the action "NOW".
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on every resume for local broadcasts with the action "NOW",
        // and unregistered on pause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("NOW"));
    }


    @Override
    public void onPause() {
        // Unregisters before super.onPause to balance the register in onResume, so later resumes
        // do not stack receivers.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        super.onPause();

    }
}
