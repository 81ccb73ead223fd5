/*
 * Counts app launches in private preferences and loads a full-screen interstitial ad, choosing by
 * that count when to show it. init must run first, because it sets the shared preferences and the
 * static runCount that both load methods and showAdIfNeeded read. While runCount is at most
 * kRunCount, a loaded ad waits in introAd for showAdIfNeeded; above that, the load callback shows
 * the ad at once. A failed load retries itself every 2000 ms until the given Activity is
 * destroyed.
 */
package com.dravalio.redcolor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class General {

    private static final General ourInstance = new General();
    /**
     * Launch threshold: with 10, launches 1 through 10 show the ad only from showAdIfNeeded, and
     * from launch 11 onward it is shown as soon as it loads.
     */
    public static int kRunCount=10;
    public static SharedPreferences defs;
    public static Boolean didShowAd;
    public static int runCount;
    public InterstitialAd introAd;
    /**
     * Reads the stored count (0 when absent), adds one and writes it back with commit, which
     * writes synchronously, so the first launch stores 1. Every call counts again and resets
     * didShowAd, and the same single instance is returned each time.
     */
    public static General init(Context context) {
        defs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        didShowAd=false;
        runCount=defs.getInt("runCount",0);
        runCount++;
        SharedPreferences.Editor prefsEditor = defs.edit();
        prefsEditor.putInt("runCount",runCount);
        prefsEditor.commit();
        Log.e("General","runCount="+runCount);
        return ourInstance;
    }

    public static General getInstance() {

        return ourInstance;
    }

    private General() {
        Log.e("GENERAL","GENERAL");
    }

    /**
     * ctx must be an Activity, since both showing the ad and the retry check cast it; the ad unit
     * id comes from the interstitial_id string resource.
     */
    public void loadIntroAd(final Context ctx){

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(ctx, ctx.getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                //Interstital ad loaded
                introAd=ad;
                Log.e("Gen","Ad loaded...");
                    if (runCount>kRunCount){
                        introAd.show((Activity)ctx);
                    }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("Gen",loadAdError.toString());
                introAd=null;
                // Any error code other than 2 retries after 2000 ms while the screen is open.
                // Code 2 stops the retries.
                if (loadAdError.getCode()!=2){
                    // The Handler is bound to the looper of the thread running this callback, and
                    // the retry calls loadIntroAd again with the same ctx.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!((Activity) ctx).isDestroyed())
                                loadIntroAd(ctx);
                        }
                    }, 2000);

                }
            }
        });
        Log.e("Gen","loadIntroAd...");
    }

    /**
     * Loads the same way as loadIntroAd, but a failed load leaves any earlier ad in introAd
     * instead of clearing it, so showAdIfNeeded can still show that earlier ad.
     */
    public void loadIntroAdAndWait(final Context ctx){

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(ctx, ctx.getString(R.string.interstitial_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Interstital ad loaded
                introAd=ad;
                Log.e("Gen","Ad loaded...");
                if (runCount>kRunCount){
                    introAd.show((Activity)ctx);
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("Gen",loadAdError.toString());

                if (loadAdError.getCode()!=2){
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A closed screen stops the retries.
                            if (!((Activity) ctx).isDestroyed())
                                loadIntroAdAndWait(ctx);
                        }
                    }, 2000);

                }
            }
        });
        Log.e("Gen","loadIntroAd...");
    }

    public void showAdIfNeeded(Context context) {

        // Shows only during the first kRunCount launches and only once an ad has loaded; a call
        // made before loading finishes shows nothing.
        if (runCount<=kRunCount && introAd!=null){
            introAd.show((Activity)context);
        }
    }
}
