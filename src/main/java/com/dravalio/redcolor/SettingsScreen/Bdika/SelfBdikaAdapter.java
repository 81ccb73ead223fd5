/*
 * Feeds a ListView from a list of SelfBdika rows and draws each row as a radio button whose
 * checked state follows click. The adapter holds the list by reference. A caller therefore changes
 * rows in place, or swaps the list with setArrayList, and then calls notifyDataSetChanged to
 * redraw.
 */
package com.dravalio.redcolor.SettingsScreen.Bdika;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import com.dravalio.redcolor.R;

import java.util.ArrayList;

/**
 * A row per entry with its name; the entry whose click is 1 is shown checked.
 */
public class SelfBdikaAdapter extends BaseAdapter {
    Context context;
    ArrayList<? extends SelfBdika> arrayList;

    public SelfBdikaAdapter(Context context, ArrayList<? extends SelfBdika> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays stable only as long as the list order
        // does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and never reuses convertView, so a row cannot keep the
        // checked state of a previous row.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_self_bdika, null);
        RadioButton name = view.findViewById(R.id.radioButtonSelfBdika);
        name.setText(arrayList.get(position).getName());
        // Only a click of exactly 1 checks the button; every other value leaves it unchecked.
        name.setChecked(arrayList.get(position).getClick() == 1);
        return view;
    }

    public void setArrayList(ArrayList<? extends SelfBdika> arrayList) {
        this.arrayList = arrayList;
    }
}
