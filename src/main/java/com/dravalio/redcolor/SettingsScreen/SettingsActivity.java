/*
 * Shows the user name in an editable field and saves every keystroke through Memory. Each settings
 * row opens its own fragment inside settings_container, on the back stack. The public setActionBar
 * installs a bar whose back button finishes the activity. Each fragment installs its own bar and
 * calls setActionBar again after it pops itself, so this method must stay public and safe to call
 * more than once.
 */
package com.dravalio.redcolor.SettingsScreen;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.dravalio.redcolor.R;
import com.dravalio.redcolor.SettingsScreen.AlertsAndAreasFragment.AlertsAndAreasFragment;
import com.dravalio.redcolor.SettingsScreen.Bdika.SelfBdikaFragment;
import com.dravalio.redcolor.SettingsScreen.LivingAreaFragment.LivingAreasFragment;
import com.dravalio.redcolor.SettingsScreen.RintgoneFragment.RintgoneFragment;
import com.dravalio.redcolor.Utils.Memory;

/**
 * Settings screen: the user name, and a row for each settings fragment, which is shown over the
 * content on the back stack. The fragments pop themselves and put the bar back.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setActionBar();

        // The field is filled before the watcher is attached, so loading the stored name does not
        // write it straight back.
        EditText userName = findViewById(R.id.editTextUserName);
        userName.setText(Memory.getUserName(this));
        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change is saved at once after trimming, so typing " dana " stores "dana".
                // Clearing the field stores an empty name.
                Memory.setUserName(SettingsActivity.this, s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each row keeps the one fragment instance created here, so opening the same row twice
        // reuses that instance.
        setRow(R.id.rowAlertsAndAreas, new AlertsAndAreasFragment());
        setRow(R.id.rowLivingArea, new LivingAreasFragment());
        setRow(R.id.rowRintgone, new RintgoneFragment());
        setRow(R.id.rowSelfBdika, new SelfBdikaFragment());
    }

    private void setRow(int rowId, final Fragment fragment) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using replace together with addToBackStack lets both the system back key and a
                // fragment's popBackStack return to the settings list.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.settings_container, fragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    public void setActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Home and title are hidden, so only the custom view shows in the bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar_settings, null);
        RelativeLayout btnBack = view.findViewById(R.id.button_back_from_settings);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.setCustomView(view);
        actionBar.setDisplayShowCustomEnabled(true);
    }
}
