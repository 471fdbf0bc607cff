package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK's interstitial: there is no ad service here, so a load
 * answers "no fill" after a network-like half second. Only a test's own call to setFillForTests
 * makes loads fill; a filled ad, once shown, closes at once.
 */
public class InterstitialAd {

    private static boolean fill;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public static void setFillForTests(boolean fillLoads) {
        fill = fillLoads;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        handler.postDelayed(() -> {
            loaded = fill;
            if (loaded) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }, 500);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            handler.post(() -> adListener.onAdClosed());
        }
    }
}
