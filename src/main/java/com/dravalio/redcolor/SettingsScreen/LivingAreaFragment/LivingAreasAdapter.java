/*
 * Extends AreasAdapter to tint the row of a checked area and to find an area's index in allData.
 * The row itself is still built by the parent getView.
 */
package com.dravalio.redcolor.SettingsScreen.LivingAreaFragment;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.dravalio.redcolor.SettingsScreen.AlertsAndAreasFragment.AreasAdapter;
import com.dravalio.redcolor.SettingsScreen.Areas;

import java.util.ArrayList;

/**
 * AreasAdapter that shows the checked area marked and finds an area in the full list.
 */
public class LivingAreasAdapter extends AreasAdapter {
    public LivingAreasAdapter(Context context, ArrayList<Areas> arrayList) {
        super(context, arrayList);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View row = super.getView(i, view, viewGroup);
        // The tint depends on the checked mark of the item at this position in returnThisList.
        if (returnThisList().get(i).isChecked()) {
            row.setBackgroundColor(Color.parseColor("#ffcdd2"));
        }
        return row;
    }

    /**
     * The index of the area with the same name and zone in the full list, or -1.
     */
    public int getPositionByNameAndZone(Areas areas) {
        // indexOf uses Areas.equals, so only name and zone have to match, and an area with a
        // different checked mark is still found. The result is -1 when no such locality exists.
        return allData.indexOf(areas);
    }
}
