/*
 * One static helper that builds a Toast with the given text and duration and shows it right away.
 */
package com.dravalio.redcolor.Utils;

import android.content.Context;
import android.widget.Toast;

public class Alerts {
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
