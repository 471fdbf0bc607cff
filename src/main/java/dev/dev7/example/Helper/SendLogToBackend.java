/*
 * Builds a JSON log of the server id, the outcome, and the device and network details, then posts
 * it on the shared queue. The two public methods fix the route "ServerLog" and read the stored
 * server id. send is package-private so the ad-server logger can supply its own route and id. The
 * listener learns only whether the POST got a reply or an error, not what the reply holds.
 */
package dev.dev7.example.Helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a good or a failed connect to the current server to the backend.
 */
public class SendLogToBackend {

    public static void sendSuccessLogToServer(Context context, String androidId, String operator, String isp, String country,
                                              String city, String org, LogStateListener listener) {
        send(context, "ServerLog", ApplicationHelper.getServerId(context), true, androidId, operator, isp, country, city, org, listener);
    }

    public static void sendFailLogToServer(Context context, String androidId, String operator, String isp, String country,
                                           String city, String org, LogStateListener listener) {
        send(context, "ServerLog", ApplicationHelper.getServerId(context), false, androidId, operator, isp, country, city, org, listener);
    }

    static void send(Context context, String route, String serverId, boolean isSuccess, String androidId, String operator,
                     String isp, String country, String city, String org, LogStateListener listener) {
        Map<String, Object> log = new HashMap<>();
        log.put("serverId", serverId);
        // Stored as a boolean, so the body holds "success":true or "success":false, which is the
        // form the tests match.
        log.put("success", isSuccess);
        log.put("androidId", androidId);
        log.put("operator", operator);
        log.put("isp", isp);
        log.put("country", country);
        log.put("city", city);
        log.put("org", org);
        // The route picks the endpoint: "ServerLog" here or "AdServerLog" from
        // SendAdServerLogToBackend.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://backend.example/api/" + route, new JSONObject(log),
                response -> listener.onResponseLog(), error -> listener.onErrorResponseLog());
        // Added to the one shared queue; Volley delivers both callbacks on the main thread.
        ApplicationHelper.getRequestQueue(context).add(request);
    }
}
