package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads one interstitial at a time for a screen and reports it to the screen's listener. The
 * static loader is the splash screen's; AdmobManager and InterstitialAdLoaderAD keep their own.
 */
public class InterstitialAdLoaderSP {

    private static final InterstitialAdLoaderSP splash = new InterstitialAdLoaderSP();
    private AdmobInterstitialLoadListener listener;

    /**
     * Loads the unit for the activity; a null activity lets go of the screen and its listener.
     */
    public static void setActivity(Activity activity, String adUnitId, AdmobInterstitialLoadListener listener) {
        splash.load(activity, adUnitId, listener);
    }

    void load(Activity activity, String adUnitId, AdmobInterstitialLoadListener listener) {
        this.listener = activity == null ? null : listener;
        if (this.listener == null) {
            return;
        }
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (InterstitialAdLoaderSP.this.listener == listener) {
                    listener.onLoadedAd(ad);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (InterstitialAdLoaderSP.this.listener == listener) {
                    listener.onFailToLoadAd();
                }
            }

            @Override
            public void onAdClosed() {
                if (InterstitialAdLoaderSP.this.listener == listener) {
                    listener.onCloseAd();
                }
            }
        });
        listener.onAdLoadingStart();
        ad.loadAd(new AdRequest.Builder().build());
    }
}
