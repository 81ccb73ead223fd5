/*
 * Shows the chosen areas as rows, each with a name and a delete button, and sizes the host
 * ListView to fit them. The adapter keeps the same list object the caller passes in, so a delete
 * changes the caller's list too. After each change, notifyDataSetChanged redraws the rows and
 * setHeight resizes the list to fit up to four rows. The delete button is hidden while only one
 * area is left, so the button can never empty the list.
 */
package com.dravalio.redcolor.SettingsScreen.AlertsAndAreasFragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravalio.redcolor.R;
import com.dravalio.redcolor.SettingsScreen.Areas;

import java.util.ArrayList;

public class SelectedAreaAdapter extends BaseAdapter {
    ArrayList<Areas> arrayList;
    ListView listView;
    Context context;


    public SelectedAreaAdapter(Context context, ArrayList<Areas> arrayList,ListView listView) {
        this.context = context;
        this.arrayList = arrayList;
        this.listView = listView;

        // The height is set here so the ListView already fits the first list before it is laid
        // out.
        setHeight();
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RelativeLayout item;

       item = (RelativeLayout) View.inflate(context, R.layout.tab_selected_area,null);
       TextView name = item.findViewById(R.id.textView_name_area_selected);
            name.setText(arrayList.get(position).getName());
            Button delete = item.findViewById(R.id.buttonDelete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Keeps at least one area, matching the hidden button on a single remaining
                    // row.
                    if(arrayList.size()>1){

                        // Removes the item from the shared list, then redraws and resizes, so the
                        // list shrinks by one row height.
                        arrayList.remove(position);
                        notifyDataSetChanged();
                        setHeight();
                    }
                }
            });

            // Visibility is set each time a row is bound. When a delete leaves one item, the
            // redraw hides that row's button.
            if (arrayList.size() == 1) {
                delete.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
            }


            return item;


    }

    /**
     * Swaps in a new list and redraws it, but unlike setArrayList it does not recompute the
     * height.
     */
    public void refresh(ArrayList<Areas> arrayList) {
        this.arrayList = arrayList;
        notifyDataSetChanged();
    }

    public ArrayList<Areas> getArrayList() {
        return arrayList;
    }


    // Rows are 126 px high; the list grows up to four rows, then stays at that height.
    public void setHeight(){

        ViewGroup.LayoutParams params = listView.getLayoutParams();


        if(getCount()<5){

            // For example, 3 rows with a 2 px divider give 126*3 + 2*(3-1) = 382 px.
            int totalHeight = 126 * getCount() + (listView.getDividerHeight() * (getCount() - 1));
            params.height = totalHeight;
            listView.setLayoutParams(params);
        }else{

            // From five rows on, the height stays at four rows. With a 2 px divider that is 126*4
            // + 2*3 = 510 px.
            int totalHeight = 126 * 4 + (listView.getDividerHeight() * 3);
            params.height = totalHeight;
            listView.setLayoutParams(params);

        }

    }


    /**
     * Swaps in a new list, then redraws the rows and resizes the list.
     */
    public void setArrayList(ArrayList<Areas> arrayList) {
        this.arrayList = arrayList;
        notifyDataSetChanged();
        setHeight();
    }
}
