/*
 * Receives the stored ad server's reply text, or the Volley error.
 */
package dev.dev7.example.Helper;

import com.android.volley.VolleyError;

public interface AdServerResponseListener {
    void onResponse(String response);

    void onErrorResponse(VolleyError error);
}
