/*
 * Builds the tone list from a fixed array of names and marks the row whose index equals the saved
 * choice. A tap saves the new index, clears every row, marks the tapped row and redraws the list
 * through the shared adapter. The fragment also installs its own action bar, whose back button
 * pops this fragment and then asks SettingsActivity to restore the activity's own bar.
 */
package com.dravalio.redcolor.SettingsScreen.RintgoneFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.dravalio.redcolor.R;
import com.dravalio.redcolor.SettingsScreen.Bdika.SelfBdikaAdapter;
import com.dravalio.redcolor.SettingsScreen.SettingsActivity;

import java.util.ArrayList;

/**
 * Settings screen for the alert tone. The row's index is the choice that
 * MyFirebaseMessagingService.getRintgone reads under "rintgone" in preferences "s".
 */
public class RintgoneFragment extends Fragment {
    private ListView listViewRintgone;
    ArrayList<Rintgone> arrayList;
    SelfBdikaAdapter rintgoneAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_self_bdika, container, false);
        // setActionBar casts the host to SettingsActivity, so this fragment works only inside that
        // activity.
        setActionBar();

        // The order is the choice number: "0" to "8".
        String[] names = {"שני צלילים", "צליל קלאסי", "צליל חירום", "צלצול", "צופר", "צליל רגיל", "צליל כללי", "חדר חדש", "בלמים"};
        // The choice is stored as text, so it is parsed here. With nothing saved, the default "0"
        // marks the first row, and a saved "3" marks the fourth. Text that is not a number throws
        // NumberFormatException, and a number above 8 leaves no row marked.
        int saved = Integer.parseInt(getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).getString("rintgone", "0"));
        arrayList = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            arrayList.add(new Rintgone(i == saved ? 1 : 0, names[i]));

        listViewRintgone = v.findViewById(R.id.listViewSelfBdika);
        rintgoneAdapter = new SelfBdikaAdapter(getActivity(), arrayList);
        listViewRintgone.setAdapter(rintgoneAdapter);
        listViewRintgone.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // commit writes before it returns, so the new choice is stored before the list
                // redraws. The position is saved as decimal text so that the parse above can read
                // it back.
                getActivity().getSharedPreferences("s", Context.MODE_PRIVATE).edit().putString("rintgone", "" + position).commit();
                // Clearing every row first keeps exactly one row at click 1.
                for (Rintgone r : arrayList)
                    r.setClick(0);
                arrayList.get(position).setClick(1);
                // The adapter holds this same list object, so notifyDataSetChanged alone is enough
                // to show the changed clicks.
                rintgoneAdapter.notifyDataSetChanged();
            }
        });
        return v;
    }

    private void setActionBar() {
        final ActionBar actionbar = ((SettingsActivity) getActivity()).getSupportActionBar();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_settings, null);
        RelativeLayout backButton = view.findViewById(R.id.button_back_from_settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment first and then restores the activity's bar, whose back button
                // finishes the activity instead of popping.
                getFragmentManager().popBackStack();
                ((SettingsActivity) getActivity()).setActionBar();
            }
        });
        actionbar.setCustomView(view);
        actionbar.setDisplayShowCustomEnabled(true);
    }
}
