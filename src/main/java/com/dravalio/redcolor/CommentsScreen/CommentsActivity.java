/*
 * Shows one alert with its comments. onCreate reads the alert's id, text, time, comment count,
 * type and date from the launching Intent. It fills the header and a share card, then asks the
 * server for comments. PostComments sends a signed getComments request through the shared Volley
 * queue, and parseJson turns the reply into Comment objects that a new CommentsAdapter puts into
 * the list; pull-to-refresh and each onResume repeat this. The action bar opens
 * CreateCommentActivity with the same id, closes the screen, or draws the share card into a bitmap
 * that shareImage offers to other apps.
 */
package com.dravalio.redcolor.CommentsScreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dravalio.redcolor.Alert;
import com.dravalio.redcolor.CreateCommentScreen.CreateCommentActivity;
import com.dravalio.redcolor.General;
import com.dravalio.redcolor.Network.MySingleton;
import com.dravalio.redcolor.Network.Network;
import com.dravalio.redcolor.R;
import com.dravalio.redcolor.Utils.Alerts;
import com.dravalio.redcolor.Utils.Memory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity {
    private static final String TAG = "RED-COLOR-NET";
    /**
     * Values copied from the launching Intent; id is the status id sent with every comments
     * request and stamped onto each parsed Comment.
     */
    private String id, alert, time, num;
    private ListView listViewComments;
    private CommentsAdapter commentsAdapter;
    private Context context;
    private TextView textView, textViewDate, textViewTime;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button btnShare;
    private RelativeLayout relativeLayout;
    private int type;
    /**
     * Static, so one instance is shared by every CommentsActivity in the process; the comment
     * button also uses its introAd.
     */
    public static General gen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slideup, R.anim.slidedown);
        setContentView(R.layout.activity_comments);
        setActionBar();
        // Created only by the first CommentsActivity in the process, from the application context;
        // later instances reuse it.
        if (gen == null)
            gen = General.init(getApplicationContext());
        gen.loadIntroAdAndWait(this);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        context = this;

        id = getIntent().getStringExtra("id");
        alert = getIntent().getStringExtra("alert");
        time = getIntent().getStringExtra("time");
        num = getIntent().getStringExtra("num");
        // A missing type extra becomes 0, which initSharePhoto shows with the same drawable as any
        // unknown type.
        type = getIntent().getIntExtra("type", 0);

        textView = findViewById(R.id.textViewAlertThis);
        listViewComments = findViewById(R.id.listViewComments);
        swipeRefreshLayout = findViewById(R.id.viewSwipe);

        textViewDate = findViewById(R.id.textViewCommentdatee);
        textViewTime = findViewById(R.id.textViewCommentTimee);

        // relativeLayout is assigned inside initSharePhoto, and the share handler draws it. num
        // must be a decimal integer string, otherwise parseInt throws here.
        Memory.checkToken(this);
        initSharePhoto(new Alert(id,type,alert,time, Integer.parseInt(num)));
        // The date extra is split on "-": part 0 fills the date view and part 1 the time view,
        // with spaces removed. For "12/05 - 14:30" this gives "12/05" and "14:30". A date with no
        // "-" throws here because part 1 does not exist, and a null date extra throws too.
        textViewDate.setText(getIntent().getStringExtra("date").split("-")[0].replace("-", "").replace(" ", ""));
        textViewTime.setText(getIntent().getStringExtra("date").split("-")[1].replace("-", "").replace(" ", ""));
        textView.setText(getIntent().getStringExtra("alert"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only pull-to-refresh checks id for null; the calls in onCreate and onResume send
                // it as is.
                if (id != null)
                    PostComments("getComments", id);
                else
                    Alerts.showToast(CommentsActivity.this, "שגיאה נסה שוב מאוחר יותר", Toast.LENGTH_SHORT);
            }
        });
        // onResume runs right after onCreate on the first start, so opening the screen sends two
        // getComments requests.
        PostComments("getComments", id);
    }


    private void setActionBar() {
        ActionBar actionbar = getSupportActionBar();

        // The home icon and title are hidden so the inflated custom view fills the bar on its own.
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.action_bar_comments_page, null);
        TextView textViewcomment = customView.findViewById(R.id.button_create_comment);
        RelativeLayout btnback = customView.findViewById(R.id.btnback_from_comments);
        btnShare = customView.findViewById(R.id.buttonShare);
        textViewcomment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CommentsActivity.this, CreateCommentActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                // context holds this activity, so the cast holds. The ad is shown after the comment
                // screen is started.
                gen.introAd.show((Activity) context);
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // The bitmap takes the card's current laid-out size; if the card has zero
                    // width or height, createBitmap throws and the catch below shows a toast.
                    Bitmap b = Bitmap.createBitmap(relativeLayout.getWidth(), relativeLayout.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    relativeLayout.draw(c);
                    shareImage(b);
                } catch (Exception e) {
                    // The catch also covers exceptions thrown inside shareImage, for example from
                    // FileProvider.getUriForFile.
                    Alerts.showToast(context, "שגיאה: נסה שוב מאוחר יותר" + e.toString(), Toast.LENGTH_SHORT );

                }


            }
        });
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionbar.setCustomView(customView);
        actionbar.setDisplayShowCustomEnabled(true);

    }


    /**
     * Turns the spinner on, then posts method and statusID with a timestamp and hash; on success
     * it replaces the list, and on any failure it stops the spinner and shows a toast.
     */
    public void PostComments(final String method, final String statusID) {
        swipeRefreshLayout.setRefreshing(true);
        // Volley calls both listeners on the main thread, so they can touch the views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Network.DOMAIN + Network.COMMENTS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    swipeRefreshLayout.setRefreshing(false);
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply counts only if it echoes the requested method and reports status
                    // "ok"; anything else, such as a different method, shows the retry toast and
                    // leaves the old list in place.
                    if (jsonObject.getString("method").equals(method) && jsonObject.getString("status").equals("ok")) {

                        // A new adapter is built on every successful load, so the list is
                        // replaced, not appended to.
                        commentsAdapter = new CommentsAdapter(context, parseJson(jsonObject));
                        listViewComments.setAdapter(commentsAdapter);

                    } else {
                        Alerts.showToast(CommentsActivity.this, "אנא נסה שוב מאוחר יותר", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    Alerts.showToast(CommentsActivity.this, "שגיאה: נסה שוב מאוחר יותר: " + e.toString(), Toast.LENGTH_SHORT);
                }

                swipeRefreshLayout.setRefreshing(false);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                Alerts.showToast(CommentsActivity.this, "שגיאה: נסה שוב מאוחר יותר :" + error.toString(), Toast.LENGTH_SHORT);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so ts is the send time
                // and the hash is made by Network.getHash from that same ts.
                HashMap<String, String> map = new HashMap<>();
                String ts = Network.getTimestamp();
                map.put("statusID", statusID);
                map.put("ts", ts);
                map.put("hash", Network.getHash(ts));
                map.put("method", method);
                return map;
            }
        };
        MySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Builds one Comment per element of the "feed" array. The likes field arrives as a string and
     * is parsed to an int.
     */
    public ArrayList<Comment> parseJson(JSONObject jsonObject) {
        ArrayList<Comment> comments = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("feed");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                // Each comment gets this activity's id as its status id, which the adapter later
                // uses as the SharedPreferences key for likes.
                Comment comment = new Comment(id,entry.getString("commentID"),
                        entry.getString("comment"),
                        entry.getString("username"),
                        Integer.parseInt(entry.getString("likes")),
                        Integer.parseInt(entry.getString("likes")),
                        entry.getString("date"));
                comments.add(comment);
            }
        } catch (Exception e) {
            Alerts.showToast(this, "אנא נסה שוב במועד מאוחר יותר:" + e.toString(), Toast.LENGTH_SHORT);
        }
        return comments;
    }



    /**
     * Fills the hidden-from-code share card layout, R.id.mainn, and keeps it in relativeLayout so
     * the share button can draw it later.
     */
    private void initSharePhoto(Alert alert) {

        relativeLayout = findViewById(R.id.mainn);
        TextView textViewMessage = findViewById(R.id.textViewmessagee);
        TextView textViewNumber = findViewById(R.id.textViewnumscommentss);
        TextView textViewCardTime = findViewById(R.id.textViewtimeee);
        TextView textViewCardDate = findViewById(R.id.textViewCommentdateee);


        ImageView imageViewTypeAlert = findViewById(R.id.imageViewTypeAlertt);
        textViewMessage.setText("" + alert.getMessage());
        textViewNumber.setText("" + alert.getNumComments());
        // Whatever alert.getDate returns is split on "-" the same way as the header date, so it
        // needs at least one "-" too.
        textViewCardDate.setText(alert.getDate().split("-")[0].replace("-", "").replace(" ", ""));
        textViewCardTime.setText(alert.getDate().split("-")[1].replace("-", "").replace(" ", ""));

        // Types 0 to 3 each get their own drawable; any other value falls back to the type 0
        // drawable.
        switch (alert.getType()) {
            case 0:
                imageViewTypeAlert.setImageResource(R.drawable.zero);
                break;
            case 1:
                imageViewTypeAlert.setImageResource(R.drawable.one);
                break;
            case 2:
                imageViewTypeAlert.setImageResource(R.drawable.two);
                break;
            case 3:
                imageViewTypeAlert.setImageResource(R.drawable.three);
                break;
            default:
                imageViewTypeAlert.setImageResource(R.drawable.zero);


        }


    }

    /**
     * Writes the bitmap as PNG to cache/images/image.png, overwriting the previous share, then
     * opens a chooser with a content URI to that file.
     */
    private void shareImage(Bitmap bitmap) {
        try {
            File file = new File(this.getCacheDir(), "images");
            // mkdirs returns false when the folder already exists; the result is not needed
            // because the write below fails loudly if the folder is missing.
            file.mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(file + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            Alerts.showToast(context, e.toString(), Toast.LENGTH_SHORT);
            e.printStackTrace();
        }
        // This runs even if the write failed, so the chooser may offer a file left from an earlier
        // share.
        File file = new File(this.getCacheDir(), "images");
        // The authority string must match a FileProvider declared in the manifest with a path
        // covering cache/images, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.android.volley.fileprovider", new File(file, "image.png"));
        if (uri != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the content URI without storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/png");
            startActivity(Intent.createChooser(intent, "Choose an app"));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here shows a comment just written in CreateCommentActivity once the user
        // returns.
        PostComments("getComments", id);
    }
}
