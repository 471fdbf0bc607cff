package dev.dev7.example.Helper;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class RateDialogHelper {

    /**
     * Every fifth run asks the user to rate the app on its store page.
     */
    public static void showRateDialogIfAllowed(Activity activity) {
        if (ApplicationHelper.getRunCount(activity) % 5 != 0) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Do you like the app? Please rate it on the store.")
                .setPositiveButton("Rate", (dialog, which) -> Utils.openStorePage(activity))
                .setNegativeButton("Later", null)
                .show();
    }
}
