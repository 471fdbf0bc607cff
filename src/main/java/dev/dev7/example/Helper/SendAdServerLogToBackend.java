/*
 * Posts connect logs for the stored ad server to the "AdServerLog" route. It reuses
 * SendLogToBackend.send and passes the ad server's id where the normal server's id would go.
 */
package dev.dev7.example.Helper;

import android.content.Context;

/**
 * Reports a good or a failed connect to the current ad server to the backend.
 */
public class SendAdServerLogToBackend {

    public static void sendSuccessLogToServer(Context context, String androidId, String operator, String isp, String country,
                                              String city, String org, LogStateListener listener) {
        // The id is read when the log is sent, so it names whichever ad server AdServerHelper
        // stored last.
        SendLogToBackend.send(context, "AdServerLog", ApplicationHelper.getAdServerId(context), true, androidId, operator, isp, country, city, org, listener);
    }

    public static void sendFailLogToServer(Context context, String androidId, String operator, String isp, String country,
                                           String city, String org, LogStateListener listener) {
        SendLogToBackend.send(context, "AdServerLog", ApplicationHelper.getAdServerId(context), false, androidId, operator, isp, country, city, org, listener);
    }
}
