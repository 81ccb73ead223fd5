/*
 * Renders a list of Alert objects as rows. Each getView call inflates a fresh tab_alert row and
 * fills it with the message, the comment count, a date and a time split from one string, and an
 * icon chosen by the alert's type. The list passed to the constructor is used directly and is
 * returned by getArrayList.
 */
package com.dravalio.redcolor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {
    Context context;
    ArrayList<Alert> arrayList;

    public MyAdapter(Context context, ArrayList<Alert> arrayList) {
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
        View view = LayoutInflater.from(context).inflate(R.layout.tab_alert, null);
        TextView message = view.findViewById(R.id.textViewmessage);
        TextView numComments = view.findViewById(R.id.textViewnumscomments);
        TextView time = view.findViewById(R.id.textViewtime);
        TextView date = view.findViewById(R.id.textViewCommentdateee);
        ImageView typeImage = view.findViewById(R.id.imageViewTypeAlert);

        message.setText(arrayList.get(position).getMessage());
        numComments.setText(arrayList.get(position).getNumComments() + "");
        // The date string is expected to contain a '-' between its date and time parts. The part
        // before the first '-' becomes the date and the part after it the time, with spaces
        // removed, so "A - B" shows "A" and "B". Any parts after a second '-' are ignored, and a
        // string with no '-' has no index 1 and throws.
        date.setText(arrayList.get(position).getDate().split("-")[0].replace("-", "").replace(" ",""));
        time.setText(arrayList.get(position).getDate().split("-")[1].replace("-", "").replace(" ",""));
        // Types 0 to 3 map to the zero, one, two and three drawables, and any other value falls
        // back to zero.
        switch (arrayList.get(position).getType())
        {
            case 0:
                typeImage.setImageResource(R.drawable.zero);
                break;
            case 1:
                typeImage.setImageResource(R.drawable.one);
                break;
            case 2:
                typeImage.setImageResource(R.drawable.two);
                break;
            case 3:
                typeImage.setImageResource(R.drawable.three);
                break;
            default:
                typeImage.setImageResource(R.drawable.zero);
        }
        return view;
    }

    public ArrayList<Alert> getArrayList() {
        return arrayList;
    }
}
