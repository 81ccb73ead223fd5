/*
 * Runs the app outside a device, with Robolectric as host. The StandIn server must be started
 * before MainActivity is created, because the activity asks it for the feed while it starts. Rows
 * are read only after the list has an adapter, and each row is rebuilt through getView with no
 * recycled view. The NATIVE graphics mode is what lets the decor view draw real pixels into the
 * bitmap.
 */
package com.dravalio.redcolor;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the start command. It starts the stand-in server, then creates MainActivity as
 * Android creates a launcher activity, waits for the feed, prints each row and writes a
 * screenshot of the window to target/main-screen.png. Robolectric is the app's host here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.listView);
        // The feed reply comes in off the main thread, so reading the adapter before it is set
        // would leave it null and getCount would fail.
        StandIn.waitFor(() -> list.getAdapter() != null);
        MyAdapter adapter = (MyAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            ImageView icon = row.findViewById(R.id.imageViewTypeAlert);
            // getCreatedFromResId gives the resource id that the icon's drawable was loaded from.
            // It is turned back into its entry name for the printout.
            int drawable = shadowOf(icon.getDrawable()).getCreatedFromResId();
            System.out.println("row " + i + ": " + text(row, R.id.textViewmessage)
                    + " | comments " + text(row, R.id.textViewnumscomments)
                    + " | " + text(row, R.id.textViewCommentdateee) + " " + text(row, R.id.textViewtime)
                    + " | icon " + activity.getResources().getResourceEntryName(drawable));
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there or
        // FileOutputStream throws. PNG ignores the quality value, and the stream closes even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }

    private static String text(View row, int id) {
        // Each view looked up by this id must be a TextView, or the cast throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
