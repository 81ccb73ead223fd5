/*
 * Binds a list of Comment objects to rows of the comments ListView and lets the user like each
 * comment once per device. getView fills a row from the comment at its position and checks a
 * SharedPreferences file, keyed by status id, to see whether this comment was already liked. A tap
 * on the like area records the comment id there, raises the shown count and calls PostFeedback,
 * which posts the like through the shared Volley queue.
 */
package com.dravalio.redcolor.CommentsScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CommentsAdapter extends BaseAdapter {
    Context context;
    private static final String TAG = "RED-COLOR-NET";
    /**
     * Comments in display order; getView reads them by position, and getCount returns its size.
     */
    ArrayList<Comment> arrayList;

    public CommentsAdapter(Context context, ArrayList<Comment> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, so each row gets fresh views and listeners bound to
        // its own position.
        view = LayoutInflater.from(context).inflate(R.layout.comment_layot, null);
        RelativeLayout relativeLayoutdislike = view.findViewById(R.id.relativeLayoutDislike);
        TextView textViewcomment = view.findViewById(R.id.textViewcommentMessage);
        final TextView textViewNumberDislike = view.findViewById(R.id.textViewNUmberdislike);
        TextView textViewFrom = view.findViewById(R.id.textViewFrom);
        TextView textViewCommentdateee = view.findViewById(R.id.textViewCommentdateee);
        TextView textViewtime = view.findViewById(R.id.textViewCommenttime);
        final ImageView imageViewdislike = view.findViewById(R.id.dislike);
        textViewcomment.setText(arrayList.get(position).getMessageText());
        textViewNumberDislike.setText("" + arrayList.get(position).getNumDislike());
        textViewFrom.setText(arrayList.get(position).getNameFrom());
        textViewCommentdateee.setText("" + arrayList.get(position).getDate().split("-")[0].replace("-", "").replace(" ", ""));
        textViewtime.setText("" + arrayList.get(position).getDate().split("-")[1].replace("-", "").replace(" ", ""));
        // This prefs file maps each status id to the set of comment ids already liked on this
        // device.
        SharedPreferences prefs = context.getSharedPreferences("feedback_comments_dislike", 0);
        // The returned set is copied because a set from SharedPreferences must not be changed in
        // place.
        Set<String> curr = new HashSet<String>(prefs.getStringSet("" + arrayList.get(position).getStatusId(), new HashSet<String>()));
        // An already-liked comment shows the filled icon; otherwise the layout's default icon
        // stays.
        if (curr.contains("" + arrayList.get(position).getCommentId())) {

            imageViewdislike.setImageResource(R.drawable.like_fill);
        }
        relativeLayoutdislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences("feedback_comments_dislike", 0);
                Set<String> curr = new HashSet<String>(prefs.getStringSet("" + arrayList.get(position).getStatusId(), new HashSet<String>()));
                // A second tap on the same comment does nothing, so each comment can be liked only
                // once per device.
                if (!curr.contains("" + arrayList.get(position).getCommentId())) {
                    curr.add(arrayList.get(position).getCommentId());

                    // commit writes synchronously, so the mark is stored before the request is
                    // sent.
                    prefs.edit().putStringSet("" + arrayList.get(position).getStatusId(), curr).commit();

                    // The count is raised from the text on screen, for example "3" becomes "4";
                    // the text must be a plain integer or parseInt throws.
                    textViewNumberDislike.setText("" + (Integer.parseInt("" + textViewNumberDislike.getText()) + 1));
                    imageViewdislike.setImageResource(R.drawable.like_fill);
                    PostFeedback("likes", arrayList.get(position).getStatusId(), arrayList.get(position).getCommentId());
                }

            }
        });

        return view;
    }

    /**
     * Posts commentID, statusID, a timestamp, its hash and the method name to the CREATE_COMMENT
     * endpoint; method is "likes" from the row click.
     */
    public void PostFeedback(final String method, final String statusID, final String commentID) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.CREATE_COMMENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply is parsed but changes nothing, and errors are dropped, so the
                    // local mark and count stay whatever the server answers.
                    if (jsonObject.getString("method").equals(method)) {
                        if (jsonObject.getString("status").equals("ok")) {
                        } else {
                        }
                    }
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> map = new HashMap<>();
                String ts = Network.getTimestamp();
                map.put("commentID", commentID);
                map.put("statusID", statusID);
                map.put("ts", ts);
                map.put("hash", Network.getHash(ts));
                map.put("method", method);
                return map;
            }
        };
        // The adapter's context is passed to the singleton queue getter.
        MySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }

}
