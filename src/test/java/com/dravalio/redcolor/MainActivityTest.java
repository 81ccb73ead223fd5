package com.dravalio.redcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void startsWithListAndActionBarControls() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = activity.getSupportActionBar().getCustomView();
        assertNotNull(activity.findViewById(R.id.listView));
        assertTrue(bar.findViewById(R.id.textViewChat) instanceof TextView);
        assertTrue(bar.findViewById(R.id.textViewradio) instanceof TextView);
        assertNotNull(bar.findViewById(R.id.button_settings));
        final ListView list = activity.findViewById(R.id.listView);
        StandIn.waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
    }
}
