package dev.dev7.example.Helper;

import android.content.Context;

/**
 * The ad-server counterpart of ServerHelper: stores the next ad server and tells the listener.
 */
public class AdServerHelper {

    public static void getAdServerJsonFromBackend(Context context, String isp, String operator, AdServerResponseListener listener) {
        ServerHelper.getServer(context, "AdServer", "adServer", isp, operator, listener::onResponse, listener::onErrorResponse);
    }
}
