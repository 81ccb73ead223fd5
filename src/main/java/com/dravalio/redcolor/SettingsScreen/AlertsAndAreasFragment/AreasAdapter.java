/*
 * Supplies the rows of the full area list, each showing a name and a zone, and filters them by
 * name for the search box. The filter always searches allData and swaps the result into arrayList,
 * which getCount, getView and returnThisList all read, so row positions follow the filtered view.
 */
package com.dravalio.redcolor.SettingsScreen.AlertsAndAreasFragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravalio.redcolor.R;
import com.dravalio.redcolor.SettingsScreen.Areas;

import java.util.ArrayList;

/**
 * arrayList is the list currently shown. allData always keeps the full list given to the
 * constructor.
 */
public class AreasAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private ArrayList<Areas> arrayList;
    protected ArrayList<Areas> allData;
    private ItemFilter mFilter = new ItemFilter();

    public AreasAdapter(Context context, ArrayList<Areas> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
        this.allData = arrayList;
    }


    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call; the view passed in for reuse is ignored.
        RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.tab_areas, null);

        TextView textView = layout.findViewById(R.id.textViewName_Area);

        TextView textViewCityArea = layout.findViewById(R.id.textView18);

        textView.setText(arrayList.get(i).getName());
        textViewCityArea.setText(arrayList.get(i).getZone());

        return layout;
    }

    /**
     * Replaces only the shown list; allData is untouched, so the next filter call starts from the
     * original data again.
     */
    public void setArrayList(ArrayList<Areas> arrayListNew) {
        this.arrayList = arrayListNew;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }


    public ArrayList<Areas> returnThisList() {
        return arrayList;
    }


    private class ItemFilter extends Filter {

        /**
         * Case-insensitive substring match on the name only, never the zone; an empty constraint
         * keeps every area. Example: "AB" matches a name "xaby". Filter runs this off the UI
         * thread and publishResults on it.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final ArrayList<Areas> list = allData;

            int count = list.size();
            final ArrayList<Areas> nlist = new ArrayList<Areas>(count);

            Areas area;

            for (int i = 0; i < count; i++) {
                area = list.get(i);
                if (area.getName().toLowerCase().contains(filterString)) {
                    nlist.add(area);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // notifyDataSetChanged makes the ListView redraw from the new arrayList.
            arrayList = (ArrayList<Areas>) results.values;
            notifyDataSetChanged();
        }

    }
}
