/*
 * Builds the app's Play Store link from its package name and either shares it through a chooser or
 * opens it; the update and rate dialogs use openStorePage.
 */
package dev.dev7.example.Helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    static String storeLink(Activity activity) {
        // For example, package com.belritro.org gives .../details?id=com.belritro.org, which is
        // the link the forced-update test expects.
        return "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
    }

    /**
     * Shares the app's store link through the system chooser.
     */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, storeLink(activity));
        activity.startActivity(Intent.createChooser(intent, "Share via"));
    }

    static void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink(activity))));
    }
}
