package dev.dev7.example.Helper;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.belritro.org.BuildConfig;

public class UpdateDialogHelper {

    /**
     * Offers the store's newer version (the stored store version is its version code): a forced
     * update on every run and with no way to dismiss it, an optional one on the first run and
     * every third run after it.
     */
    public static void showUpdateDialogIfAllowed(Activity activity) {
        String storeVersion = ApplicationHelper.getStoreVersion(activity);
        boolean isForce = ApplicationHelper.getIsUpdateForce(activity);
        if (storeVersion == null || !storeVersion.matches("\\d{1,9}") || Integer.parseInt(storeVersion) <= BuildConfig.VERSION_CODE
                || !isForce && ApplicationHelper.getRunCount(activity) % 3 != 1) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("A new version of the app is available on the store.")
                .setCancelable(!isForce)
                .setPositiveButton("Update", (dialog, which) -> Utils.openStorePage(activity));
        if (!isForce) {
            builder.setNegativeButton("Later", null);
        }
        builder.show();
    }
}
