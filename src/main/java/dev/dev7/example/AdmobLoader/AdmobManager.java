package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.Validator;

/**
 * The screens' interstitials: splash (SP), after connect (AC) and after disconnect (AD) with the
 * stored units, and the preloaded foreign ad, which is shown only while a screen is started.
 */
public class AdmobManager {

    private static final InterstitialAdLoaderSP connect = new InterstitialAdLoaderSP();
    private static InterstitialAd foreign;
    private static boolean isStarted;

    public static void loadSP(Activity activity, AdmobInterstitialLoadListener listener) {
        InterstitialAdLoaderSP.setActivity(activity, ApplicationHelper.getAdmobInterstitialSP(activity), listener);
    }

    public static void loadAC(Activity activity, AdmobInterstitialLoadListener listener) {
        connect.load(activity, ApplicationHelper.getAdmobInterstitialAC(activity), listener);
    }

    public static void loadAD(Activity activity, AdmobInterstitialLoadListener listener) {
        InterstitialAdLoaderAD.setActivity(activity, listener);
    }

    public static void loadForeign(Activity activity) {
        String adUnitId = ApplicationHelper.getAdmobInterstitialPreOne(activity);
        if (Validator.isValid(adUnitId)) {
            foreign = new InterstitialAd(activity);
            foreign.setAdUnitId(adUnitId);
            foreign.loadAd(new AdRequest.Builder().build());
        }
    }

    public static boolean isForeignReadyToShow() {
        return isStarted && foreign != null && foreign.isLoaded();
    }

    /**
     * Shows the preloaded ad once; the listener, if any, hears when it closes.
     */
    public static void showForeignInterstitial(OnCloseAdListener listener) {
        InterstitialAd ad = foreign;
        foreign = null;
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onCloseAd("admob");
                }
            }
        });
        ad.show();
    }

    public static void onStart() {
        isStarted = true;
    }

    /**
     * Lets go of the screens' pending loads.
     */
    public static void onStop() {
        isStarted = false;
        InterstitialAdLoaderSP.setActivity(null, null, null);
        InterstitialAdLoaderAD.setActivity(null, null);
        connect.load(null, null, null);
    }
}
