/*
 * Lets the user pick one primary living area from a list read from a bundled plist, filter it by
 * typed text, and save the choice to the server and then locally. onCreateView reads the stored
 * place, builds the list through setTheAreas and getAreas, restores the stored choice with
 * checkSettingSave and swaps in an action bar with back and save controls. The selected field is
 * shared state: row clicks and checkSettingSave write it, and the save button reads it. PostSave
 * sends the selected name and, only on a confirmed reply, stores selected as JSON, which
 * checkSettingSave and getAreas read back on the next visit.
 */
package com.dravalio.redcolor.SettingsScreen.LivingAreaFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;
import com.dravalio.redcolor.SettingsScreen.Areas;
import com.dravalio.redcolor.SettingsScreen.SettingsActivity;
import com.dravalio.redcolor.Utils.Alerts;
import com.dravalio.redcolor.Utils.Memory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import xmlwise.Plist;

public class LivingAreasFragment extends Fragment {
    private ListView listViewAreas;
    private EditText editText;
    private LivingAreasAdapter livingAreasAdapter;
    private ProgressDialog loading;
    private TextView textView;
    /**
     * Full unfiltered list, with the placeholder row at index 0 followed by the plist areas; row
     * clicks set the checked flags on it.
     */
    private ArrayList<Areas> arr;
    private static final String TAG = "RED-COLOR-NET";
    private Button btnclose;
    private RelativeLayout rlInfo;
    public Context context;
    /**
     * Raw stored JSON string for the chosen area, or an empty string when nothing has been saved.
     */
    String savedPlace;
    /**
     * Stays null until checkSettingSave or a row click sets it; while it is null the save button
     * does nothing.
     */
    private Areas selected = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_area, container, false);
        context = getActivity();
        listViewAreas = root.findViewById(R.id.listViewAreas);
        editText = root.findViewById(R.id.searchView);
        btnclose = root.findViewById(R.id.buttonClose);
        rlInfo = root.findViewById(R.id.rl_search);
        textView = root.findViewById(R.id.textViewAreaSelected);

        // Shown when a save starts; PostSave dismisses it on every reply path, success, rejection
        // or network error.
        loading = new ProgressDialog(getActivity());
        loading.setTitle("שומר");
        loading.setMessage("אנא המתן...");

        // This must be read before setTheAreas, because getAreas marks rows by checking
        // savedPlace.
        savedPlace = Memory.getMyPlace(getActivity());
        // Hidden until the search field is touched or typed into, both of which show it and hide
        // the info panel.
        btnclose.setVisibility(View.INVISIBLE);
        btnclose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Clearing the text fires onTextChanged, which makes
                                            // this button visible and hides rlInfo again, so the
                                            // visibility resets below must come after this call.
                                            editText.setText("");
                                            // hide the keyboard
                                            View view = getActivity().getCurrentFocus();
                                            if (view != null) {
                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                            }
                                            editText.clearFocus();
                                            btnclose.setVisibility(View.GONE);
                                            rlInfo.setVisibility(View.VISIBLE);
                                        }
                                    }
        );
        setTheAreas();
        // This runs after setTheAreas, so the stored selection overrides any row click state for
        // the label and for selected.
        checkSettingSave();
        setActionBar();
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rlInfo.setVisibility(View.INVISIBLE);
                btnclose.setVisibility(View.VISIBLE);
                // Returning false lets the EditText still handle the touch itself, so it gets
                // focus and a cursor.
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                rlInfo.setVisibility(View.INVISIBLE);
                btnclose.setVisibility(View.VISIBLE);
                // Passes the whole current text to the adapter's filter on every change, not just
                // the changed characters.
                livingAreasAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return root;
    }

    public void setTheAreas() {
        arr = new ArrayList<>();
        // Placeholder row with an empty zone that stands for no area; PostSave sends an empty
        // primzone when its name is saved.
        arr.add(new Areas("לא נבחר", "", false));
        arr.addAll(getAreas());
        livingAreasAdapter = new LivingAreasAdapter(getActivity(), arr);
        listViewAreas.setAdapter(livingAreasAdapter);
        listViewAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the name and zone at the clicked position from the adapter's
                // returnThisList and makes a fresh checked copy rather than keeping a reference to
                // the row.
                selected = new Areas(livingAreasAdapter.returnThisList().get(position).getName(), livingAreasAdapter.returnThisList().get(position).getZone(), true);
                // Unchecks every row first so that only one row ends up checked.
                for (Areas area : arr) {
                    area.setChecked(false);
                }
                // Looks the clicked area up again by name and zone to find its index in arr, so a
                // click in a filtered view marks the right row. For example, position 1 among
                // three matches may map to a much later index in arr.
                int fullPosition = livingAreasAdapter.getPositionByNameAndZone(selected);
                arr.get(fullPosition).setChecked(true);
                // Hands the full list back to the adapter and redraws it so the new check mark
                // shows.
                livingAreasAdapter.setArrayList(arr);
                livingAreasAdapter.notifyDataSetChanged();
                textView.setText(livingAreasAdapter.returnThisList().get(fullPosition).getName());
            }
        });
    }

    private void setActionBar() {
        // The cast requires the host activity to be SettingsActivity; any other host throws
        // ClassCastException here.
        ActionBar actionBar = ((SettingsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because the view goes straight into the action bar as its custom
        // view.
        View mCustomView = mInflater.inflate(R.layout.action_bar_settings_ares_and_alert, null);
        RelativeLayout backButton = mCustomView.findViewById(R.id.btnback_from_settings_areas_and_alerts);
        TextView saveButton = mCustomView.findViewById(R.id.button_save_alert_and_areas);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = Memory.getToken(context);
                // Since selected is set in both branches of checkSettingSave, it can only be null
                // here when the stored JSON failed to parse and no row has been clicked since.
                if (selected != null) {
                    loading.show();
                    // Sends the area's name, not its zone id, as the value that becomes primzone.
                    PostSave("updatePrimZone", selected.getName(), token);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment first and then puts the parent screen's action bar back,
                // because this fragment replaced it.
                getFragmentManager().popBackStack();
                setActionBarParent();
            }
        });
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private void checkSettingSave() {
        String savedArea = Memory.getMyPlace(getActivity());
        // An empty stored value means nothing was saved; selected becomes the placeholder, so
        // saving now sends an empty primzone, and the label is left unchanged.
        if (savedArea.equals("")) {
            selected = new Areas("לא נבחר", "", true);
        } else {
            try {
                JSONObject settings = new JSONObject(savedArea);
                // The stored JSON needs the keys name, zone and isChecked; a missing key or
                // malformed text goes to the catch, which leaves selected null and the label
                // unchanged.
                Areas area = new Areas(settings.getString("name"), settings.getString("zone"), settings.getBoolean("isChecked"));
                textView.setText(area.getName());
                selected = area;
            } catch (Exception e) {
                Alerts.showToast(getActivity(), "שגיאה: אנא נסה שוב מאוחר יותר", Toast.LENGTH_SHORT);
            }
        }
    }
    private void setActionBarParent() {

        ActionBar actionBar = ((SettingsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View mCustomView = mInflater.inflate(R.layout.action_bar_settings, null);
        RelativeLayout button = mCustomView.findViewById(R.id.button_back_from_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SettingsActivity) v.getContext()).finish();
            }
        });
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private ArrayList<Areas> getAreas() {
        try {
            // Reads the raw plist resource into one string; readLine strips line breaks and none
            // are added back, so the lines are joined directly.
            InputStream inputStream = getResources().openRawResource(R.raw.zoneslist);
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder plist = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    plist.append(line);
                }

                // The parsed plist is used as a list of maps, and each map is read with the keys
                // label and id.
                ArrayList<HashMap<String, String>> zones = (ArrayList) Plist.objectFromXml(plist.toString());

                Object[] allzones = zones.toArray();
                ArrayList<Areas> areas = new ArrayList<>();
                String savedName = "";
                try {
                    // An empty or non-JSON savedPlace throws here; savedName then stays an empty
                    // string and no row is marked checked.
                    savedName = new JSONObject(savedPlace).getString("name");
                } catch (Exception e) {
                }
                for (int i = 0; i < allzones.length; i++) {
                    HashMap<String, String> zone = (HashMap<String, String>) allzones[i];
                    String name = zone.get("label");
                    String zoneid = zone.get("id");
                    if (!name.equalsIgnoreCase("\u05db\u05dc \u05d4\u05d9\u05e9\u05d5\u05d1\u05d9\u05dd")) {   // skip the "all areas" entry, don't show this zone at all.
                        // The label is matched against the name in the stored JSON.
                        if (name.equals(savedName)) {
                            areas.add(new Areas(name, zoneid, true));
                        } else
                            areas.add(new Areas(name, zoneid, false));
                    }
                }
                // Returning from inside the try still runs the finally block, which closes the
                // reader before the list reaches the caller.
                return areas; 

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // If closing throws, the return inside this catch replaces whatever the try
                    // returned, and the caller gets an empty list.
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when reading or parsing failed; setTheAreas then shows only the placeholder row.
        return new ArrayList<>();

    }


    public void PostSave(final String method, final String zone, final String token) {
        // Sends a POST to Network.DOMAIN plus Network.LOCATION, with the form fields that
        // getParams builds below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.LOCATION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stays false when the reply is not JSON, lacks either key, or carries
                        // other values.
                        boolean ok = false;
                        try {

                            JSONObject json = new JSONObject(response);
                            // Only a reply that echoes the method with status "ok" saves the
                            // selection below. Any other reply shows the error toast.
                            if (json.getString("method").equals(method)) {
                                if (json.getString("status").equals("ok")) {
                                    ok = true;
                                }
                            }

                        } catch (Exception e) {
                        }
                        if (!ok) {
                            loading.dismiss();
                            Alerts.showToast(context, "שגיאה, אנא נסו שוב במועד מאוחר יותר.", Toast.LENGTH_SHORT);
                            return;
                        }
                        // Only after a confirmed reply is selected serialized with Gson and
                        // stored, so a failed save leaves the previously stored area in place.
                        Gson gson = new Gson();
                        String jsonArea = gson.toJson(selected);
                        Memory.setMyPlace(context, jsonArea);
                        loading.dismiss();
                        Alerts.showToast(context, "האזור נשמר בהצלחה.", Toast.LENGTH_SHORT);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers Volley failures such as no connection, timeouts or error status
                        // codes, and shows the same message as a rejected reply.
                        loading.dismiss();
                        Alerts.showToast(context, "שגיאה, אנא נסו שוב במועד מאוחר יותר.", Toast.LENGTH_SHORT);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // ts is the current epoch time in milliseconds as a decimal string, and hash is
                // derived from it through Network.getHash.
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                String ts = timestamp.getTime() + "";
                String hash = Network.getHash(ts);
                params.put("token", token);
                params.put("ts", ts);
                params.put("hash", hash);
                params.put("method", method);
                // Removes single and double quotes from the name before it is sent.
                String zoneString = zone.replace("\'", "");
                zoneString = zoneString.replace("\"", "");
                // A name containing the placeholder text is sent as an empty primzone. For
                // example, saving the first row with name "לא נבחר" posts primzone as an empty
                // string.
                if (zoneString.contains("לא נבחר")) {
                    params.put("primzone", "");
                } else {
                    params.put("primzone", zoneString);
                }
                return params;
            }
        };
        // The request goes through the app-wide queue. Its callbacks use context, which stays set
        // after the fragment is left.
        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
    }
}
