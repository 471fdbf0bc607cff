/*
 * Told, with the ad network's name, when a shown ad closes.
 */
package dev.dev7.example.AdmobLoader;

public interface OnCloseAdListener {
    void onCloseAd(String network);
}
