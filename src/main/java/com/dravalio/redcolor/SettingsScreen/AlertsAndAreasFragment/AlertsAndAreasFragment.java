/*
 * Lets the user pick a list of areas and one of two alert modes, stores both in the "s" shared
 * preferences and posts them to the server. onCreateView wires the views, restores the saved mode
 * and saved areas, then fills a searchable list of every area read from a plist resource. Typing
 * in the search box hides the saved list and filters the full list through AreasAdapter, and
 * tapping a row updates arrayListSaved, which SelectedAreaAdapter shows. The save button in the
 * custom action bar writes both settings and calls PostSave, which sends token, timestamp, hash,
 * zones and mode as a POST form.
 */
package com.dravalio.redcolor.SettingsScreen.AlertsAndAreasFragment;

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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import xmlwise.Plist;

public class AlertsAndAreasFragment extends Fragment {

    /**
     * Search box; its text drives the AreasAdapter filter, and touching it switches the screen
     * into search mode.
     */
    private EditText editText;
    /**
     * Areas the user has picked, in order of picking; it starts from the saved JSON or from the
     * single all-areas entry, and it is what the save button serializes and sends.
     */
    private ArrayList<Areas> arrayListSaved;
    private ListView listViewSelectedAreas;
    /**
     * Created in setTheAreas, so the search listeners set up after that call depend on it having
     * run first.
     */
    private AreasAdapter areasAdapter;
    private ListView listViewAreas;
    private LinearLayout linearLayout;
    private Button btnclose;
    private RelativeLayout rlInfo;
    private SelectedAreaAdapter selectedAreaAdapter;
    private RadioButton radioButtonAll;
    private RadioButton radioButtonOnlyRed;
    private RelativeLayout rlOnly;
    private RelativeLayout rltitle;
    /**
     * Shown when a save request starts and dismissed in both response callbacks of PostSave.
     */
    private ProgressDialog loading;
    private RelativeLayout rlAll;
    private static final String TAG = "RED-COLOR-NET";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_alert_and_area, container, false);


        listViewSelectedAreas = view.findViewById(R.id.listViewSavedAreas);
        listViewAreas = view.findViewById(R.id.listViewAreas);
        editText = view.findViewById(R.id.searchView);
        rltitle = view.findViewById(R.id.relativeLayoutTitle);
        linearLayout = view.findViewById(R.id.linearLayoutSettingsTypeOfAlerts);
        btnclose = view.findViewById(R.id.buttonClose);
        rlInfo = view.findViewById(R.id.rl_search);
        radioButtonAll = view.findViewById(R.id.radio_button_all);
        radioButtonOnlyRed = view.findViewById(R.id.radio_button_only_red_alert);
        rlOnly = view.findViewById(R.id.only_red);
        rlAll = view.findViewById(R.id.all_alert);

        loading = new ProgressDialog(getActivity());
        loading.setTitle("שומר");
        loading.setMessage("אנא המתן...");

        // The close button is visible only while searching: the touch and text listeners show it
        // and its own click hides it again.
        btnclose.setVisibility(View.INVISIBLE);

        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing the text fires onTextChanged with an empty string, which resets the
                // filter to every area but hides the saved list again; the visibility calls below
                // run after that and restore the normal layout, so they must stay after this line.
                editText.setText("");
                // The keyboard is hidden only when some view holds focus, since a window token is
                // needed.
                View view1 = getActivity().getCurrentFocus();
                if (view1 != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }

                editText.clearFocus();

                listViewSelectedAreas.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.VISIBLE);
                rltitle.setVisibility(View.VISIBLE);
                btnclose.setVisibility(View.GONE);
                rlInfo.setVisibility(View.VISIBLE);

            }
        });


        // setRadioButtons must run before checkSettingSave so the mutual-exclusion listeners are
        // in place when the saved mode is applied.
        setRadioButtons();
        setTheAreas();
        checkSettingSave();
        setActionBar();

        // Returning false lets the EditText still handle the touch, so it gets focus and the
        // keyboard as usual.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                rlInfo.setVisibility(View.INVISIBLE);
                btnclose.setVisibility(View.VISIBLE);
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {


                rlInfo.setVisibility(View.INVISIBLE);
                listViewSelectedAreas.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                rltitle.setVisibility(View.GONE);
                btnclose.setVisibility(View.VISIBLE);

                // When user changed the Text
                areasAdapter.getFilter().filter(cs.toString());

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        return view;
    }

    /**
     * Restores arrayListSaved from the "selected_cities" JSON array, or seeds it with the single
     * all-areas entry when nothing is saved, then builds the full area list and the tap handler
     * that edits the selection.
     */
    public void setTheAreas() {

        if (!getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).getString("selected_cities", "").equals("")) {
            String savedAreas = getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).getString("selected_cities", "");
            if (!savedAreas.equals("")) {


                // A parse error leaves arrayListSaved with the entries read so far and
                // selectedAreaAdapter unset.
                try {
                    arrayListSaved = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(savedAreas);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        // Each element must hold "name" and "zone" strings, otherwise the catch
                        // below ends the loop.
                        arrayListSaved.add(new Areas(jsonArray.getJSONObject(i).getString("name"), jsonArray.getJSONObject(i).getString("zone"), false));
                    }


                    selectedAreaAdapter = new SelectedAreaAdapter(getActivity(), arrayListSaved, listViewSelectedAreas);
                    listViewSelectedAreas.setAdapter(selectedAreaAdapter);
                } catch (Exception e) {

                }


            }
        } else {
            arrayListSaved = new ArrayList<>();
            arrayListSaved.add(new Areas("כל הישובים", "כל הישובים", false));

            selectedAreaAdapter = new SelectedAreaAdapter(getActivity(), arrayListSaved, listViewSelectedAreas);
            listViewSelectedAreas.setAdapter(selectedAreaAdapter);
        }
        // getAreas reads arrayListSaved to mark saved rows, so it must come after the branches
        // above.
        ArrayList<Areas> areasArrayList = getAreas();
        areasAdapter = new AreasAdapter(getActivity(), areasArrayList);
        listViewAreas.setAdapter(areasAdapter);


        // The position indexes returnThisList(), the current filtered list, so a tap during a
        // search maps to the row actually shown.
        listViewAreas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Three cases: tapping the all-areas entry replaces the whole selection with it;
                // the first real pick replaces the all-areas entry; later picks are appended
                // unless one with the same zone and name is there. Example: [all] plus a tap on X
                // gives [all, X], and removing index 0 leaves [X].
                if (areasAdapter.returnThisList().get(i).getName().contains("כל הישובים")) {
                    arrayListSaved.clear();
                    arrayListSaved.add(new Areas("כל הישובים", "כל הישובים", false));
                } else if (arrayListSaved.get(0).getName().contains("כל הישובים")) {
                    arrayListSaved.add(areasAdapter.returnThisList().get(i));
                    arrayListSaved.remove(0);
                } else {


                    // Duplicates are found by comparing zone and name directly, not through Areas
                    // equality.
                    boolean isInside = false;

                    for (int g = 0; g < arrayListSaved.size(); g++) {
                        if (arrayListSaved.get(g).getZone().equals(areasAdapter.returnThisList().get(i).getZone()) && arrayListSaved.get(g).getName().equals(areasAdapter.returnThisList().get(i).getName())) {
                            isInside = true;
                        }

                    }
                    if (!isInside) {
                        arrayListSaved.add(areasAdapter.returnThisList().get(i));
                    }
                }


                // Null only when the saved JSON failed to parse in setTheAreas.
                if (selectedAreaAdapter == null) {

                    SelectedAreaAdapter selectedAreaAdapter1 = new SelectedAreaAdapter(getActivity(), arrayListSaved, listViewSelectedAreas);
                    listViewSelectedAreas.setAdapter(selectedAreaAdapter1);
                    // scrollDown brings the newly added last entry into view once the list has
                    // redrawn.
                    scrollDown(listViewSelectedAreas);

                } else {
                    selectedAreaAdapter.setArrayList(arrayListSaved);
                    scrollDown(listViewSelectedAreas);
                }


                // Shows the saved list even during a search, where onTextChanged had hidden it.
                listViewSelectedAreas.setVisibility(View.VISIBLE);

            }
        });


    }

    /**
     * Keeps the two radio buttons mutually exclusive: checking one unchecks the other. The row
     * click handlers do not check their own button; they only repeat the exclusion for whatever
     * state that button already has.
     */
    private void setRadioButtons() {
        radioButtonOnlyRed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                if (radioButtonOnlyRed.isChecked()) {
                    radioButtonAll.setChecked(false);
                }
            }
        });

        radioButtonAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                if (radioButtonAll.isChecked()) {
                    radioButtonOnlyRed.setChecked(false);
                }
            }
        });


        rlAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioButtonAll.isChecked()) {
                    radioButtonOnlyRed.setChecked(false);
                }
            }
        });

        rlOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioButtonOnlyRed.isChecked()) {
                    radioButtonAll.setChecked(false);
                }
            }
        });

    }

    /**
     * Replaces the activity's action bar with this screen's custom bar, which holds a back button
     * and a save button.
     */
    private void setActionBar() {
        ActionBar actionBar = ((SettingsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_settings_living_area, null);
        RelativeLayout btnClose = view.findViewById(R.id.btnback_from_settings_areas_and_alerts);
        TextView btnSave = view.findViewById(R.id.button_save_alert_and_areas);


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The mode is stored as "all" or "only"; checkSettingSave reads it back with "all"
                // as the default. commit() writes synchronously before the request starts.
                if (radioButtonAll.isChecked()) {
                    getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).edit().putString("alert_for", "all").commit();
                } else {
                    getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).edit().putString("alert_for", "only").commit();
                }

                Gson gson = new Gson();
                // This JSON is what setTheAreas parses on the next visit.
                String selectedAreas = gson.toJson(arrayListSaved);

                getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).edit().putString("selected_cities", selectedAreas).commit();


                // The token comes from a separate "SETTINGS" file; an empty string is sent when
                // none is stored.
                String token_code = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getString("token", "");
                // allupdates is 1 when all alerts are selected
                if (radioButtonAll.isChecked()) {
                    loading.show();
                    PostSave("updateZones", arrayListSaved, 1, token_code);
                } else {
                    loading.show();
                    PostSave("updateZones", arrayListSaved, 0, token_code);
                }


            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Popping the back stack leaves this screen, and setActionBarParent restores the
                // parent settings bar, whose back button finishes SettingsActivity.
                getFragmentManager().popBackStack();
                setActionBarParent();
            }
        });

        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
    }


    /**
     * A missing or "all" value checks the all button; any other stored value checks the other one.
     */
    private void checkSettingSave() {
        if (getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).getString("alert_for", "all").equals("all")) {
            radioButtonAll.setChecked(true);
            radioButtonOnlyRed.setChecked(false);
        } else {
            radioButtonAll.setChecked(false);
            radioButtonOnlyRed.setChecked(true);
        }
    }

    private void setActionBarParent() {
        ActionBar actionBar = ((SettingsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_settings, null);
        RelativeLayout btnClose = view.findViewById(R.id.button_back_from_settings);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingsActivity) view.getContext()).finish();
            }
        });

        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
    }


    /**
     * Loads every area from the zoneslist raw plist, read as a list of dictionaries with "label"
     * and "id" keys. Any read, parse or cast error is printed and an empty list is returned; the
     * reader is closed either way.
     */
    private ArrayList<Areas> getAreas() {
        InputStream raw;
        BufferedReader reader = null;

        Object[] plistObjects;

        try {
            raw = getResources().openRawResource(R.raw.zoneslist);
            reader = new BufferedReader(new InputStreamReader(raw));
            StringBuilder total = new StringBuilder();

            // Lines are joined without their line breaks before parsing.
            for (String line; (line = reader.readLine()) != null; ) {
                total.append(line);
            }

            plistObjects = ((ArrayList<?>) Plist.objectFromXml(total
                    .toString())).toArray();

            ArrayList<Areas> areasArrayList = new ArrayList<>();
            for (int i = 0; i < plistObjects.length; i++) {

                HashMap hashMap = (HashMap) plistObjects[i];
                String label = (String) hashMap.get("label");
                String zone = (String) hashMap.get("id");
                Areas areas = new Areas(label, zone, false);
                // contains uses Areas.equals, so whether a row is marked with true depends on how
                // that method compares a freshly built entry with the saved ones.
                if (arrayListSaved.contains(areas)) {
                    areasArrayList.add(new Areas(label, zone, true));
                } else {
                    areasArrayList.add(areas);
                }

            }


            return areasArrayList;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<>();
    }


    /**
     * Sends the selection as a POST form to Network.DOMAIN + Network.LOCATION through the shared
     * MySingleton queue; the reply arrives later on the callbacks below.
     */
    public void PostSave(final String method, final ArrayList<Areas> zone, final int allAlert, final String token_code) {
        // Kept for the callbacks, as getActivity() is null once the fragment is left.
        final Context context = getActivity();
        StringRequest request = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                // Dismissed before parsing, so the dialog closes even when the reply cannot be
                // parsed.
                loading.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A toast appears only when the reply echoes the method name with status "ok".
                    // Any other reply, or one that fails to parse, is ignored silently.
                    if (jsonObject.getString("method").equals(method) && jsonObject.getString("status").equals("ok")) {
                        Alerts.showToast(context, "ההגדרות נשמרו בהצלחה.", Toast.LENGTH_SHORT);

                    }


                } catch (Exception e) {

                }


            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Alerts.showToast(context, "Error with server" + volleyError.toString(), Toast.LENGTH_SHORT);
                loading.dismiss();
            }
        }) {
            // Called when the request body is built, not when the save button is tapped. Zones are
            // joined with '#', single and double quotes are dropped, and a selection holding only
            // the all-areas entry is sent as "all". Example: names A and B give zones "A#B".
            @Override
            protected Map<String, String> getParams() {

                // ts is the current time in milliseconds since 1970

                Map<String, String> params = new HashMap<String, String>();
                Timestamp tsTemp = new Timestamp(System.currentTimeMillis());
                String ts = "" + tsTemp.getTime();
                // ts and hash must come from the same value, so both are derived here together.
                String hash = Network.getHash(ts);
                String zoneCurrent = getStringZone(zone).replace("'", "");
                zoneCurrent = zoneCurrent.replace("\"", "");
                if (zoneCurrent.equals("כל הישובים")) {
                    zoneCurrent = "all";
                }
                params.put("token", token_code);
                params.put("ts", ts);
                params.put("hash", hash);
                params.put("method", method);
                params.put("zones", zoneCurrent);
                params.put("allupdates", allAlert + "");


                return params;
            }

        };

        MySingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Posting defers the selection until the list has handled the adapter change, so the count
     * includes the entry just added.
     */
    public void scrollDown(final ListView listView) {
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Select the last row so it will scroll into view...
                    listView.setSelection(listView.getAdapter().getCount() - 1);
                }
            });
        }
    }


    /**
     * Expects a non-empty list: the last character, a trailing '#', is cut off. A name already in
     * the string as a whole entry is not appended again.
     */
    public String getStringZone(ArrayList<Areas> array) {

        // For names A, B, A the string grows to "A#", then "A#B#"; the second A is skipped and the
        // trailing '#' is cut, returning "A#B".
        String filterAreas = "";

        for (Areas area : array) {
            // Wrapping both sides in '#' matches whole names only, so "A" is not found as present
            // inside "AB#".
            if (!("#" + filterAreas).contains("#" + area.getName() + "#")) {
                filterAreas += area.getName() + "#";
            }
        }
        return filterAreas.substring(0, filterAreas.length() - 1);
    }
}
