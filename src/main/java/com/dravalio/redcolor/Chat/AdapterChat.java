/*
 * Turns a list of chat messages into ListView rows. Each row is inflated fresh from one of two
 * layouts, chosen by whether the message's username equals the user name stored through Memory.
 * The row is filled with the message, the sender and a time normalised to two-digit hours and
 * minutes. setList replaces the whole list and makes the attached view redraw.
 */
package com.dravalio.redcolor.Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravalio.redcolor.R;
import com.dravalio.redcolor.Utils.Memory;

import java.util.ArrayList;

public class AdapterChat extends BaseAdapter {
    Context context;
    ArrayList<MessageChat> arrayList;

    public AdapterChat(Context context, ArrayList<MessageChat> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        // Messages from anyone other than the stored user name use the incoming layout, and the
        // user's own messages fall to the outgoing branch below.
        if (!arrayList.get(position).getUsername().equals(Memory.getUserName(context)))
        {
             view = LayoutInflater.from(context).inflate(R.layout.incoming_message, null);
            TextView message = view.findViewById(R.id.textViewMSGmessage);
            TextView username = view.findViewById(R.id.textViewMSGusernmae);
            TextView time = view.findViewById(R.id.textViewMSGtime);

            message.setText(arrayList.get(position).getMessage());
            username.setText(arrayList.get(position).getUsername());
            try {
                // Times can arrive as "H:M" without padding, so "9:5" becomes "09:05". A value
                // with no colon or with non-numeric parts throws, and the catch shows it exactly
                // as received.
                int h = Integer.parseInt(arrayList.get(position).getTime().split(":")[0]);
                int m = Integer.parseInt(arrayList.get(position).getTime().split(":")[1]);
                time.setText(String.format("%02d", h) + ":" + String.format("%02d", m));
            } catch (Exception e)
            {
                time.setText(arrayList.get(position).getTime() );
            }

        }
        else
        {
             // Same filling steps as the incoming branch; only the inflated layout differs.
             view = LayoutInflater.from(context).inflate(R.layout.outing_message, null);
            TextView message = view.findViewById(R.id.textViewMSGmessage);
            TextView username = view.findViewById(R.id.textViewMSGusernmae);
            TextView time = view.findViewById(R.id.textViewMSGtime);

            message.setText(arrayList.get(position).getMessage());
            username.setText(arrayList.get(position).getUsername());
            try {
                int h = Integer.parseInt(arrayList.get(position).getTime().split(":")[0]);
                int m = Integer.parseInt(arrayList.get(position).getTime().split(":")[1]);
                time.setText(String.format("%02d", h) + ":" + String.format("%02d", m));
            } catch (Exception e)
            {
                time.setText(arrayList.get(position).getTime());
            }        }

        return view;
    }

    public ArrayList<MessageChat> getArrayList() {
        return arrayList;
    }

    /**
     * Swaps the backing list by reference and calls notifyDataSetChanged so the ListView queries
     * getCount and getView again.
     */
    public void setList(ArrayList<MessageChat> list) {
        arrayList = list;
        this.notifyDataSetChanged();
    }
}
