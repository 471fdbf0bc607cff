/*
 * Sends the after-disconnect load through a loader instance of its own, so it does not replace the
 * splash or connect loader's pending listener.
 */
package dev.dev7.example.AdmobLoader;

import android.app.Activity;

import dev.dev7.example.Helper.ApplicationHelper;

/**
 * Loads the after-disconnect interstitial with the stored unit.
 */
public class InterstitialAdLoaderAD {

    private static final InterstitialAdLoaderSP disconnect = new InterstitialAdLoaderSP();

    public static void setActivity(Activity activity, AdmobInterstitialLoadListener listener) {
        // A null activity skips the preferences lookup, which needs a context, and clears the
        // loader's listener.
        disconnect.load(activity, activity == null ? null : ApplicationHelper.getAdmobInterstitialAD(activity), listener);
    }
}
