/*
 * Shows the connected screen: on creation it looks up the device's public IP and region with a
 * Volley JSON request and fills the IP and location labels. It also wires two share buttons and
 * subscribes to V2rayController statistics to show live upload and download speeds. The exit
 * button appears after a short delay and closes the screen. A Handler timer ties the screen's
 * lifetime to visibility: onStop schedules finish after 20 s and onStart cancels it, while
 * isUserPresent mirrors the same start and stop state. The base class records the screen as the
 * most recent activity each time it starts.
 */
package dev.dev7.example;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import dev.dev7.example.Helper.UpdateDialogHelper;
import dev.dev7.example.Helper.Utils;
import dev.dev7.lib.v2ray.V2rayController;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectedActivity extends ParentActivity {


    private TextView core_state, connection_time, connection_traffic,
            connection_speed, server_delay, txt_ip, txt_location, txt_sendSpeed,
            txt_recieveSpeed;
    private ImageView img_playShare, img_directShare;
    public AlertDialog dialog;
    private LinearLayout lnl_store, lnl_apk;
    public boolean isUserPresent;
    private int LAST_V2RAY_STATE = 2313;
    ImageView img_exit;
    boolean isAdmobTimeOutAC = false;
    public LinearLayout lnlShare;
    /**
     * Activities are constructed on the main thread, so this Handler binds to the main looper; in
     * this class it carries only the delayed finish posted in onStop.
     */
    private final Handler finishHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        img_exit = findViewById(R.id.img_exit);
        txt_ip = findViewById(R.id.txt_ip);
        txt_location = findViewById(R.id.txt_location);

        img_directShare = findViewById(R.id.img_directLink);
        img_playShare = findViewById(R.id.img_playStore);
        // The lookup is asynchronous and its callbacks write to txt_ip and txt_location, so those
        // views must be found before this call; until a reply arrives the labels keep their layout
        // text.
        getNetworkDetail();

        UpdateDialogHelper.showUpdateDialogIfAllowed(ConnectedActivity.this);

        img_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The exit button is made visible 2000 ms after onCreate; any visibility before that comes
        // from the layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                img_exit.setVisibility(View.VISIBLE);
            }
        }, 2000);
        txt_sendSpeed = findViewById(R.id.txt_sentSpeed);
        txt_recieveSpeed = findViewById(R.id.recive_speed);
        img_directShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a plain-text share whose subject is a fixed string and whose body comes
                // from ApplicationHelper.getShareUiString; the chooser makes the user pick the
                // target app each time.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String uiString = ApplicationHelper.getShareUiString(ConnectedActivity.this);
                intent.putExtra(Intent.EXTRA_SUBJECT, "\u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631 \u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u067e\u0631\u0642\u062f\u0631\u062a Aid \u0631\u0627 \u0627\u0632 \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f");
                intent.putExtra(Intent.EXTRA_TEXT, uiString);
                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });
        img_playShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.shareApp(ConnectedActivity.this);

            }
        });
        // Only the two speed arguments are used, written straight into the labels; any exception
        // from the update is caught and ignored, so it never propagates back into the controller's
        // callback.
        V2rayController.registerV2rayStatsListener((state, duration, uploadSpeed, downloadSpeed, uploadTotal, downloadTotal) -> {
            try {
                txt_sendSpeed.setText(uploadSpeed);
                txt_recieveSpeed.setText(downloadSpeed);

            } catch (Exception e) {

            }
        });
    }

    //network detail
    public void getNetworkDetail() {


        // Volley delivers both the response and the error callbacks on the main thread, so they
        // can set the labels directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, "http://ip-api.com/json/",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            V2rayController.getV2rayState();
                            // getString throws JSONException when a key is missing. Because both
                            // setText calls come after every read, a reply that lacks any of
                            // query, regionName, city or isp leaves both labels unchanged.
                            String ip = response.getString("query");
                            Log.e("vpnlog", "ip : " + ip);
                            // Joined with a bare comma, so regionName "North" and city "Town"
                            // display as "North,Town".
                            String location = response.getString("regionName") + "," + response.getString("city");
                            Log.e("vpnlog", "location : " + location);
                            String isp = response.getString("isp");
                            Log.e("vpnlog", "isp : " + isp);
                            txt_ip.setText("ip : " + ip);
                            txt_location.setText("Location : " + location);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("vpnlog", "onErrorResponse ");
                error.printStackTrace();
                // On failure the labels are reset to just their prefixes, which clears any value
                // shown earlier.
                txt_ip.setText("ip : ");
                txt_location.setText("Location : ");
            }
        });
        int socketTimeout = 10000;
        // A 10000 ms timeout with 0 retries means exactly one attempt, so the backoff multiplier
        // never comes into play.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        RequestQueue requestQueue = ApplicationHelper.getRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.e("teta", "onStopAC");

        isUserPresent = false;

        // onStart removes this callback, so finish runs only when the screen stays stopped for 20 s.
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
        // A null token removes every pending runnable on this handler, so a screen that comes back
        // within 20 s is not closed, however many stops came before.
        finishHandler.removeCallbacksAndMessages(null);
        Log.e("teta", "onStartAC");
    }


    /**
     * Offers both share routes in a dialog: the positive button hands off to Utils.shareApp, and
     * the negative button sends the same plain-text intent as the direct-link button in onCreate.
     */
    public void share() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Share Teta VPN with :");
        builder.setPositiveButton("Play store", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.shareApp(ConnectedActivity.this);
            }
        });
        builder.setNegativeButton("APK Link", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String uiString = ApplicationHelper.getShareUiString(ConnectedActivity.this);
                intent.putExtra(Intent.EXTRA_SUBJECT, "\u0628\u0627 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0644\u06cc\u0646\u06a9 \u0632\u06cc\u0631 \u0641\u06cc\u0644\u062a\u0631\u0634\u06a9\u0646 \u067e\u0631\u0642\u062f\u0631\u062a Aid \u0631\u0627 \u0627\u0632 \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f");
                intent.putExtra(Intent.EXTRA_TEXT, uiString);
                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });
        builder.create().show();
    }


}
