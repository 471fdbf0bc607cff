/*
 * Callbacks a screen hears for one interstitial load: start, loaded, failed and closed.
 */
package dev.dev7.example.AdmobLoader;

import com.google.android.gms.ads.InterstitialAd;

public interface AdmobInterstitialLoadListener {
    void onAdLoadingStart();

    void onLoadedAd(InterstitialAd ad);

    void onFailToLoadAd();

    void onCloseAd();
}
