/*
 * Fetches a server from the backend for an ISP and operator, stores its four fields, and only then
 * reports success. getServer is shared with AdServerHelper: the route picks the endpoint and the
 * prefix picks the preference keys, so the normal server and the ad server are stored apart.
 * getServerJsonFromBackend only logs the outcome.
 */
package dev.dev7.example.Helper;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for a server for this ISP and operator and stores it; each request hands out
 * the next server.
 */
public class ServerHelper {

    public static TelephonyManager tm;

    public static void getServerJsonFromBackend(Context context, String isp, String operator) {
        getServer(context, "Server", "server", isp, operator,
                response -> Log.e("server", "server is : " + ApplicationHelper.getServerName(context)),
                error -> Log.e("server", "no server from backend : " + error));
    }

    /**
     * Stores the reply's config, name, location and id under the prefix, then tells the listener.
     */
    static void getServer(Context context, String route, String prefix, String isp, String operator,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Uri.encode percent-escapes both values; for example, a space becomes %20, so an ISP name
        // with spaces or an ampersand cannot split the query.
        String url = "http://backend.example/api/" + route + "?isp=" + Uri.encode(isp) + "&operator=" + Uri.encode(operator);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                // All four getString calls run before setServer, and each throws if its field is
                // missing, so a partial reply stores nothing.
                JSONObject server = new JSONObject(response);
                ApplicationHelper.setServer(context, prefix, server.getString("config"), server.getString("name"),
                        server.getString("location"), server.getString("id"));
            } catch (JSONException e) {
                // A reply that is not a complete server object reaches the error listener as a
                // ParseError, the same path a network failure takes.
                errorListener.onErrorResponse(new ParseError(e));
                // Keeps the success listener from firing after a failure.
                return;
            }
            // Called only after setServer, so the listener can read the new server from
            // preferences; getServerJsonFromBackend depends on this to log the name.
            listener.onResponse(response);
        }, errorListener);
        ApplicationHelper.getRequestQueue(context).add(stringRequest);
    }
}
