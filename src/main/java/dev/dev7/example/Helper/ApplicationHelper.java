/*
 * Keeps the app's settings and handed-out servers in the private preferences file "app_settings"
 * and holds the shared Volley queue. setAppDetails writes every backend setting in one apply.
 * setServer writes a server's four fields under a prefix, so the "server" and "adServer" keys
 * never clash. Each getter reads one key back with a fixed default. The run count and the Iranian
 * flag are stored in the same file.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's stored settings and its request queue. Before the backend's first reply each getter
 * gives the default that SplashActivity.handleApiResponse stores when the reply holds no settings.
 */
public class ApplicationHelper {

    /**
     * Created on first use and then kept for the life of the process, outliving any activity.
     */
    private static RequestQueue requestQueue;

    /**
     * Every call opens the same named file, so Android returns the same SharedPreferences
     * instance; values written with apply are visible to later reads at once, while the disk write
     * happens in the background.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * The one queue that all requests share, so that no request starts dispatcher threads of its own.
     */
    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built from the application context, so the long-lived queue holds no reference to
            // the screen that first asked for it.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static void setAppDetails(Context context, String appId, String interAC, String interAD, String interSP, String interPreOne,
                                     String interPreTwo, String banner, int splashTimeOut, boolean isAdmobActive, boolean isSplashActive,
                                     String storeVersion, boolean isUpdateForce, int retryNumber, int responseTimeOut, boolean isCheckIp,
                                     String shareUi, String url, String serverApiRoute, boolean isLogAllowed, boolean isAdServerAllowed) {
        // One editor and one apply write all twenty values together, so a read afterwards sees the
        // whole new set rather than part of it.
        preferences(context).edit()
                .putString("appId", appId)
                .putString("interAC", interAC)
                .putString("interAD", interAD)
                .putString("interSP", interSP)
                .putString("interPreOne", interPreOne)
                .putString("interPreTwo", interPreTwo)
                .putString("banner", banner)
                .putInt("splashTimeOut", splashTimeOut)
                .putBoolean("isAdmobActive", isAdmobActive)
                .putBoolean("isSplashActive", isSplashActive)
                .putString("storeVersion", storeVersion)
                .putBoolean("isUpdateForce", isUpdateForce)
                .putInt("retryNumber", retryNumber)
                .putInt("responseTimeOut", responseTimeOut)
                .putBoolean("isCheckIp", isCheckIp)
                .putString("shareUi", shareUi)
                .putString("url", url)
                .putString("serverApiRoute", serverApiRoute)
                .putBoolean("isLogAllowed", isLogAllowed)
                .putBoolean("isAdServerAllowed", isAdServerAllowed)
                .apply();
    }

    public static String getAdmobAppId(Context context) {
        return preferences(context).getString("appId", "");
    }

    public static String getAdmobInterstitialAC(Context context) {
        return preferences(context).getString("interAC", "");
    }

    public static String getAdmobInterstitialAD(Context context) {
        return preferences(context).getString("interAD", "");
    }

    public static String getAdmobInterstitialSP(Context context) {
        return preferences(context).getString("interSP", "");
    }

    public static String getAdmobInterstitialPreOne(Context context) {
        return preferences(context).getString("interPreOne", "");
    }

    /**
     * In seconds.
     */
    public static int getSplashTimeOut(Context context) {
        return preferences(context).getInt("splashTimeOut", 0);
    }

    /**
     * Null until the backend's settings have been stored once.
     */
    public static String getStoreVersion(Context context) {
        return preferences(context).getString("storeVersion", null);
    }

    public static boolean getIsUpdateForce(Context context) {
        return preferences(context).getBoolean("isUpdateForce", false);
    }

    public static int getRetryNumber(Context context) {
        return preferences(context).getInt("retryNumber", 4);
    }

    /**
     * In milliseconds.
     */
    public static int getResponseTimeOut(Context context) {
        return preferences(context).getInt("responseTimeOut", 5000);
    }

    public static boolean getIsCheckIp(Context context) {
        return preferences(context).getBoolean("isCheckIp", false);
    }

    public static String getShareUiString(Context context) {
        return preferences(context).getString("shareUi", "");
    }

    /**
     * The address that the connection checks request through the tunnel.
     */
    public static String getUrl(Context context) {
        return preferences(context).getString("url", "http://www.google.com");
    }

    public static boolean getIsLogAllowed(Context context) {
        return preferences(context).getBoolean("isLogAllowed", false);
    }

    public static boolean getIsAdServerAllowed(Context context) {
        return preferences(context).getBoolean("isAdServerAllowed", false);
    }

    /**
     * Stores a server handed out by the backend under a prefix: "server" or "adServer".
     */
    static void setServer(Context context, String prefix, String config, String name, String location, String id) {
        // With prefix "server" this writes serverConfig, serverName, serverLocation and serverId,
        // the keys the server getters read; with "adServer" it writes the matching adServer keys.
        preferences(context).edit()
                .putString(prefix + "Config", config)
                .putString(prefix + "Name", name)
                .putString(prefix + "Location", location)
                .putString(prefix + "Id", id)
                .apply();
    }

    public static String getServerConfig(Context context) {
        return preferences(context).getString("serverConfig", "");
    }

    public static String getServerName(Context context) {
        return preferences(context).getString("serverName", "");
    }

    public static String getServerLocation(Context context) {
        return preferences(context).getString("serverLocation", "");
    }

    public static String getServerId(Context context) {
        return preferences(context).getString("serverId", "");
    }

    public static String getAdServerConfig(Context context) {
        return preferences(context).getString("adServerConfig", "");
    }

    public static String getAdServerName(Context context) {
        return preferences(context).getString("adServerName", "");
    }

    public static String getAdServerId(Context context) {
        return preferences(context).getString("adServerId", "");
    }

    /**
     * False until setIsIranian stores a value.
     */
    public static boolean getIsIranian(Context context) {
        return preferences(context).getBoolean("isIranian", false);
    }

    public static void setIsIranian(Context context, boolean isIranian) {
        preferences(context).edit().putBoolean("isIranian", isIranian).apply();
    }

    public static int getRunCount(Context context) {
        return preferences(context).getInt("runCount", 0);
    }

    /**
     * Adds one to the stored count. The dialogs key off it: RateDialogHelper shows on counts 5, 10
     * and so on (count % 5 == 0), and the optional update shows on counts 1, 4, 7 and so on (count
     * % 3 == 1).
     */
    public static void increaseRunCount(Context context) {
        preferences(context).edit().putInt("runCount", getRunCount(context) + 1).apply();
    }
}
