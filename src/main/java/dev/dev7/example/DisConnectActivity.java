/*
 * Shows the not-connected screen, reusing the connected layout but changing its status label to
 * red "not connected" text. Like the connected screen, it looks up the public IP and location with
 * a single-attempt Volley request and wires the same two share buttons. It also keeps the reported
 * country code and, on a match, saves an Iranian flag through ApplicationHelper. The exit button
 * is visible at once. The same 20-second finish timer runs while the screen is stopped and is
 * cancelled when it starts again.
 */
package dev.dev7.example;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritro.org.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.Utils;
import dev.dev7.lib.v2ray.V2rayController;

import org.json.JSONException;
import org.json.JSONObject;

public class DisConnectActivity extends ParentActivity {


    private TextView core_state, connection_time, connection_traffic,
            connection_speed, server_delay, txt_ip, txt_location, txt_connect;
    private ImageView img_playShare, img_directShare;
    public AlertDialog dialog;
    private LinearLayout lnl_store, lnl_apk;
    public boolean isUserPresent;
    private int LAST_V2RAY_STATE = 2313;
    ImageView img_exit;
    boolean isAdmobTimeOutAD;
    /**
     * Stays null until a lookup succeeds with a countryCode key; the error path never assigns it.
     */
    public String countryCode;
    private final Handler finishHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAdmobTimeOutAD = false;
        // Uses the same activity_connected layout as the connected screen, which is why
        // txt_connect is overwritten further down to show the disconnected state.
        setContentView(R.layout.activity_connected);
        txt_connect = findViewById(R.id.txt_connect);
        img_exit = findViewById(R.id.img_exit);
        // Shown immediately here, unlike the connected screen, which reveals it after 2000 ms.
        img_exit.setVisibility(View.VISIBLE);
        txt_ip = findViewById(R.id.txt_ip);
        txt_location = findViewById(R.id.txt_location);
        img_directShare = findViewById(R.id.img_directLink);
        img_playShare = findViewById(R.id.img_playStore);
        getNetworkDetail();
        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        img_directShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same plain-text share as the connected screen: a fixed subject, a body from
                // ApplicationHelper.getShareUiString, and a chooser each time.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String uiString = ApplicationHelper.getShareUiString(DisConnectActivity.this);
                intent.putExtra(Intent.EXTRA_SUBJECT, "\u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631 \u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u067e\u0631\u0642\u062f\u0631\u062a Aid \u0631\u0627 \u0627\u0632 \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f");
                intent.putExtra(Intent.EXTRA_TEXT, uiString);
                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });
        img_playShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.shareApp(DisConnectActivity.this);
            }
        });
        txt_connect.setText("You Are Not Connected");
        txt_connect.setTextColor(getResources().getColor(R.color.colorRed));
        // Any exception thrown while handling a stats update is caught and ignored, so nothing
        // reaches the controller's callback.
        V2rayController.registerV2rayStatsListener((state, duration, uploadSpeed, downloadSpeed, uploadTotal, downloadTotal) -> {
            try {
                connection_speed.setText("connection speed : " + uploadSpeed + " | " + downloadSpeed);

            } catch (Exception e) {

            }
        });
    }

    //     network detail
    public void getNetworkDetail() {
        // Volley runs these callbacks on the main thread, so they can touch the views and the
        // countryCode field directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, "http://ip-api.com/json/",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            V2rayController.getV2rayState();
                            String ip = response.getString("query");
                            Log.e("vpnlog", "ip : " + ip);
                            // A missing regionName, city or isp throws JSONException before the
                            // labels are set, so the labels stay unchanged and the country check
                            // is skipped.
                            String location = response.getString("regionName") + "," + response.getString("city");
                            Log.e("vpnlog", "location : " + location);
                            String isp = response.getString("isp");
                            Log.e("vpnlog", "isp : " + isp);
                            txt_ip.setText("ip : " + ip);
                            txt_location.setText("Location : " + location);
                            // This is read after the labels are set, so a reply without
                            // countryCode still shows the IP and location but skips the flag
                            // update.
                            countryCode = response.getString("countryCode");
                            Log.e("log", "countryCode is " + countryCode);
                            boolean isIr = ApplicationHelper.getIsIranian(DisConnectActivity.this);
                            // Lower-cases before a substring test, so "IR" becomes "ir" and
                            // matches. The flag is only raised here, never cleared, and is written
                            // only when it is not already true.
                            if (countryCode.toLowerCase().contains("ir")) {
                                if (!isIr) {
                                    ApplicationHelper.setIsIranian(DisConnectActivity.this, true);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("vpnlog", "onErrorResponse ");
                error.printStackTrace();
                // On failure the labels keep only their prefixes; countryCode and the stored flag
                // are left as they were.
                txt_ip.setText("ip : ");
                txt_location.setText("Location : ");
            }
        });
        int socketTimeout = 10000;
        // A 10000 ms timeout with 0 retries gives one attempt; with no retry, the backoff
        // multiplier has no effect.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        RequestQueue requestQueue = ApplicationHelper.getRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }


    @Override
    protected void onStop() {
        super.onStop();

        isUserPresent = false;

        // onStart cancels this, so the activity closes only when it stays stopped for 20 s.
        finishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                finish();

            }
        }, 20000);
    }


    @Override
    protected void onStart() {
        super.onStart();
        isUserPresent = true;
        // Removing with a null token drops every pending finish, so returning within 20 s keeps
        // the screen open after any number of stops.
        finishHandler.removeCallbacksAndMessages(null);
    }

}
