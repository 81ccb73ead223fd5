// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): why an ad failed to load.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "LoadAdError code " + code;
    }
}
