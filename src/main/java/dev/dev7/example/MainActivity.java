/*
 * Drives a V2Ray tunnel from a single button and wraps connects and disconnects with interstitial
 * ads. A tap first asks for VPN consent, then starts, cancels or stops the tunnel. A stats
 * listener turns the tunnel state codes into calls to onConnected, onConnecting and
 * onDisconnected. After a connect, the activity can probe a URL through the tunnel with a retry
 * budget. A working probe logs success and ends in connectedSuccessfully; when the retries run out
 * it logs a failure, fetches a new server config and taps the button again. Boolean fields in the
 * activity and static flags in ConnectToServerChecker carry the phase between these callbacks,
 * which run on the main thread through Handler posts and Volley listeners.
 */
package dev.dev7.example;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import botX.OoOo;

import com.belritro.org.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import dev.dev7.example.AdmobLoader.AdmobInterstitialLoadListener;
import dev.dev7.example.AdmobLoader.AdmobManager;
import dev.dev7.example.AdmobLoader.InterstitialAdLoaderAD;
import dev.dev7.example.AdmobLoader.OnCloseAdListener;
import dev.dev7.example.Helper.AnimationHelper;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.Helper.LogStateListener;
import dev.dev7.example.Helper.RateDialogHelper;
import dev.dev7.example.Helper.SendLogToBackend;
import dev.dev7.example.Helper.ServerHelper;
import dev.dev7.example.Helper.UpdateDialogHelper;
import dev.dev7.example.Helper.Utils;
import dev.dev7.example.Helper.Validator;
import dev.dev7.lib.v2ray.V2rayController;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public ImageView connection;
    public TextView status, txt_server, txt_country;
    private TextView txt_sendSpeed, txt_recieveSpeed;
    public String connection_speed;
    public ProgressBar prg_server;
    public ImageView img_loader, privacyButton;
    private String android_id;
    /**
     * retryNumber is the number of probe attempts left: it is reloaded from ApplicationHelper on
     * each start and in onConnected, and checkConnection's error handler decrements it.
     * responseTimeOut is stored by checkConnection, but the request policy reads the timeout from
     * ApplicationHelper again.
     */
    public int retryNumber, responseTimeOut;
    /**
     * Filled only by getNetworkDetail's async response. Until it arrives these fields are null,
     * and on error only mainIsp and mainCountry get "unknown". The log senders may therefore
     * receive nulls for isp, country, city and org.
     */
    private String country, isp, countryCode, org, city, operatorname, mainIsp, mainCountry;
    public TelephonyManager tm;
    /**
     * isAdmobLoaderAllowed is false when the activity is created while already connected to a
     * normal server, so the connect ad is not shown again. onResume sets it back to true whenever
     * the tunnel is not connected.
     */
    private boolean isAdmobLoaderAllowed, isLogAllowed;
    public AlertDialog dialog;
    /**
     * isUserPresent is true between onStart and onStop, and every ad callback checks it before
     * starting an activity. isConnecting selects the cancel branch of the button while a connect
     * is in progress.
     */
    public boolean isOnDisconnecting = false, isUserPresent, isStatusTapToConnect, isConnecting, canCallBC;
    /**
     * Each flag settles a race between a splash timer, an ad load and an ad failure: whichever
     * path first finds it false sets it to true and acts, and the later paths do nothing.
     */
    public boolean isAdmobTimeOutAD = false, isAdmobTimeOutAC = false;
    private ProgressBar progressBar;
    public boolean isConnected, isInMainActivity, isAllowedChangeServer, isCheckConnectionAllowed;
    private ImageView img_share;
    public ImageView shareButton;
    /**
     * Starts at a value that matches none of the switch cases, so the first state the listener
     * reports always counts as a change and is dispatched.
     */
    public int LAST_V2RAY_STATE = 2313;
    /**
     * Sum of the setProgressPercentage amounts; it is reset to 0 on a fresh start and when the
     * probe retries are used up.
     */
    private int currentProgress = 0;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires. The consent screen's result is reduced to a granted or
     * denied flag.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    onPermissionAllowed(result.getResultCode() == RESULT_OK);
                }
            }
    );

    public void setSendAndRecieve() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        txt_sendSpeed = findViewById(R.id.txt_sentSpeed);
        txt_recieveSpeed = findViewById(R.id.recive_speed);
        img_share = findViewById(R.id.img_share);
        img_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.shareApp(MainActivity.this);
            }
        });

        // V2ray states: 3813 connected, 4309 connecting, 4329 disconnected
        if (V2rayController.getV2rayState() == 3813 && ConnectToServerChecker.isConnectedToNormalServer) {
            // Reopening the activity while the tunnel is up on a normal server skips the connect
            // ad that connectedSuccessfully would otherwise load.
            isAdmobLoaderAllowed = false;
        } else {
            isAdmobLoaderAllowed = true;
        }

        // Counts this launch before the update and rate dialogs below decide whether to show.
        ApplicationHelper.increaseRunCount(MainActivity.this);
        android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("aid", "device id is : " + android_id);
        isLogAllowed = ApplicationHelper.getIsLogAllowed(MainActivity.this);
        isCheckConnectionAllowed = ApplicationHelper.getIsCheckIp(MainActivity.this);

        ApplicationHelper.getShareUiString(MainActivity.this);
        Log.e("aid", "locationServer is : " + ApplicationHelper.getServerLocation(MainActivity.this));
        Log.e("aid", "server id is :" + ApplicationHelper.getServerId(MainActivity.this));
        txt_country = findViewById(R.id.txt_country);
        // The label is the stored server location, two spaces and the server name.
        // getNewServerAndTryConnect rewrites it after a server change.
        txt_country.setText(ApplicationHelper.getServerLocation(MainActivity.this) + "  " + ApplicationHelper.getServerName(MainActivity.this));
        shareButton = findViewById(R.id.shareButton);
        privacyButton = findViewById(R.id.img_privacy);
        connection = findViewById(R.id.btn_connection);
        // progressBar and prg_server are bound to the same view, so setProgressPercentage fills
        // the bar that checkConnection and the other handlers show and hide.
        progressBar = findViewById(R.id.prg_server);
        status = findViewById(R.id.txt_status);
        txt_server = findViewById(R.id.txt_sever);
        prg_server = findViewById(R.id.prg_server);
        img_loader = findViewById(R.id.img_loader);
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The SIM operator name is sent with both log calls and with the new-server request.
        operatorname = tm.getSimOperatorName();
        Log.e("log", "operatorname is :" + operatorname);
        // The update dialog is considered only when a store version has been stored.
        if (ApplicationHelper.getStoreVersion(MainActivity.this) != null) {
            UpdateDialogHelper.showUpdateDialogIfAllowed(MainActivity.this);
        }
        RateDialogHelper.showRateDialogIfAllowed(MainActivity.this);
        // Starts the async network lookup; the location and ISP fields stay unset until it
        // answers.
        getNetworkDetail();
        // The listener reports repeatedly, but only a state different from the last dispatched one
        // reaches the UI. Reports are ignored while the ad-server flag is set, and
        // LAST_V2RAY_STATE is not updated then, so the first report after the flag clears is
        // dispatched. Any exception thrown inside is swallowed.
        V2rayController.registerV2rayStatsListener((state, duration, uploadSpeed, downloadSpeed, uplinkTotal, downlinkTotal) -> {
            try {
                if (state != LAST_V2RAY_STATE && !ConnectToServerChecker.isConnectedToAdServer) {
                    switch (state) {
                        case 3813:
                            onConnected();
                            break;
                        case 4309:
                            onConnecting();
                            break;
                        case 4329:
                            onDisconnected();
                            break;
                        default:
                            status.setText(String.format("UNKNOWN"));
                            break;
                    }
                    // Recorded only after the handler runs, so a handler that throws leaves the
                    // old value, and the same state is tried again on the next report.
                    LAST_V2RAY_STATE = state;
                }
            } catch (Exception e) {

            }
        });

        // The handler has three branches: when disconnected it starts the tunnel, when connecting
        // it cancels, and when connected it either confirms a disconnect or moves off the ad
        // server. onPermissionAllowed and getNewServerAndTryConnect also reach it through
        // callOnClick.
        connection.setOnClickListener(view -> {
            Log.e("log", "connected to ad server : " + ConnectToServerChecker.isConnectedToAdServer);
            // When consent is missing, isPermissionNeeded has already launched the consent screen.
            // A grant comes back through onPermissionAllowed, which clicks the button again.
            if (!isPermissionNeeded()) {
                Log.e("log", "allowed");
                if (V2rayController.getV2rayState() == 4329) {
                    currentProgress = 0;
                    // A ready foreign interstitial takes this tap: the ad is shown with no close
                    // listener and the tunnel is not started, so the next tap does the connect.
                    if (AdmobManager.isForeignReadyToShow()) {
                        AdmobManager.showForeignInterstitial(null);
                    } else {
                        isConnecting = true;
                        isStatusTapToConnect = true;
                        // Each user-started connect gets a fresh retry budget, and
                        // isAllowedChangeServer lets a failed probe move to another server.
                        retryNumber = ApplicationHelper.getRetryNumber(this);
                        isAllowedChangeServer = true;
                        V2rayController.StartV2ray(MainActivity.this.getApplicationContext(), ApplicationHelper.getServerConfig(MainActivity.this), null);
                    }
                } else if (isConnecting) {
                    canCallBC = false;
                    isStatusTapToConnect = false;
                    isAllowedChangeServer = false;
                    prg_server.setVisibility(View.INVISIBLE);
                    V2rayController.StopV2ray(MainActivity.this);
                    // The UI is set to disconnected at once instead of waiting for the listener.
                    // The status line below must come after this call because onDisconnected
                    // blanks txt_server.
                    onDisconnected();
                    txt_server.setText("you are disconnected,tap to connect");
                    // Dismisses any progress dialog left by an ad flow.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                } else {

                    // A normal server asks for confirmation. While the ad-server flag is set, the
                    // tap instead moves the user off that server.
                    if (!ConnectToServerChecker.isConnectedToAdServer) {
                        confirmDisconnect();
                    } else {
                        if (AdmobManager.isForeignReadyToShow()) {
                            // The tunnel is stopped and the flag cleared only when the ad is
                            // closed, so nothing changes while the ad is on screen.
                            AdmobManager.showForeignInterstitial(new OnCloseAdListener() {
                                @Override
                                public void onCloseAd(String network) {
                                    V2rayController.StopV2ray(MainActivity.this);
                                    ConnectToServerChecker.isConnectedToAdServer = false;
                                }
                            });
                        } else {
                            // Without an ad, the tunnel is stopped and the flag cleared at once.
                            // After 1000 ms the same start sequence as the disconnected branch
                            // runs with the stored server config.
                            V2rayController.StopV2ray(MainActivity.this);
                            ConnectToServerChecker.isConnectedToAdServer = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isConnecting = true;
                                    isStatusTapToConnect = true;
                                    retryNumber = ApplicationHelper.getRetryNumber(MainActivity.this);
                                    isAllowedChangeServer = true;
                                    V2rayController.StartV2ray(MainActivity.this.getApplicationContext(), ApplicationHelper.getServerConfig(MainActivity.this), null);
                                }
                            }, 1000);
                        }
                    }


                }
            } else {
                Log.e("log", "permission not allowed");
            }

        });
    }

    /**
     * isConnecting stays true while the probe runs. The probe runs only when the stored check-IP
     * setting, the copy read in onCreate and isAdmobLoaderAllowed are all true; any false value
     * goes straight to connectedSuccessfully.
     */
    public void onConnected() {
        Log.e("log", "onConnected MainActivity");
        isStatusTapToConnect = false;
        canCallBC = false;
        isConnecting = true;
        retryNumber = ApplicationHelper.getRetryNumber(this);
        if (ApplicationHelper.getIsCheckIp(this)) {
            if (isCheckConnectionAllowed && isAdmobLoaderAllowed) {
                isConnecting = true;
                checkConnection();
            } else {
                connectedSuccessfully();
            }
        } else {
            connectedSuccessfully();
        }
    }

    /**
     * Starts the loader animation that connectedSuccessfully and onDisconnected pause.
     */
    public void onConnecting() {
        Log.e("log", "onConnecting MainActivity");
        AnimationHelper.rotateView(this, img_loader);
        isConnected = false;
        isStatusTapToConnect = false;
        isConnecting = true;
        status.setText("CONNECTING...");
        canCallBC = false;
        status.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    public void onDisconnected() {
        Log.e("log", "onDisconnected MainActivity");
        // Clearing the static flag lets the next onCreate allow the connect ad again.
        ConnectToServerChecker.isConnectedToNormalServer = false;
        AnimationHelper.pauseView(img_loader);
        isConnected = false;
        // The string "you are disconnected,tap to connect" written by the cancel branch depends on
        // txt_server being emptied here first.
        canCallBC = true;
        connection.setAlpha(1f);
        isConnecting = false;
        isStatusTapToConnect = true;
        status.setText("DISCONNECTED");
        txt_server.setText("");
        prg_server.setVisibility(View.INVISIBLE);
        status.setTextColor(getResources().getColor(R.color.colorRed));
        connection.setImageResource(R.drawable.btn_disconnect);
    }

    /**
     * The parameter hides the status TextView field inside this method. The repeated click runs
     * the full button handler, where isPermissionNeeded now returns false while consent holds.
     */
    public void onPermissionAllowed(boolean status) {
        Toast.makeText(this, status ? "Permission  granted." : "Permission not granted", Toast.LENGTH_SHORT).show();
        if (status) {
            connection.callOnClick();
        }
    }

    /**
     * Answering yes marks a disconnect in progress. With a valid interstitial id the ad path stops
     * the tunnel; otherwise the tunnel stops at once and InterstitialAdLoaderAD's activity is
     * cleared. Answering no leaves the tunnel running.
     */
    public void confirmDisconnect() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(getString(R.string.connection_close_confirm));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isOnDisconnecting = true;
                if (Validator.isValid(ApplicationHelper.getAdmobInterstitialAD(MainActivity.this))) {
                    admobLoaderAD();
                } else {
                    V2rayController.StopV2ray(getApplicationContext());
                    InterstitialAdLoaderAD.setActivity(null, null);
                }
            }
        });
        alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }


    /**
     * Returns true when consent is still missing, since VpnService.prepare gives
     * an Intent only then.
     */
    public boolean isPermissionNeeded() {
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            // Launching here means the caller must not go on with the connect; the result comes
            // back through activityResultLauncher.
            activityResultLauncher.launch(intent);
        }
        return intent != null;
    }

    /**
     * Disconnect flow: a timer of the splash timeout in seconds (for example 5 becomes 5000 ms)
     * races the ad load. Whichever of timer, load or failure first finds isAdmobTimeOutAD false
     * sets it and stops the tunnel on its own path.
     */
    public void admobLoaderAD() {
        isAdmobTimeOutAD = false;
        // Must run before anything below touches dialog, because this call creates the dialog that
        // the timer and listener use.
        setProgressDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdmobTimeOutAD) {
                    // When the timer fires while the user is away, nothing happens and the flag
                    // stays false, so a later load or failure takes its exit branch instead.
                    if (isUserPresent) {
                        isAdmobTimeOutAD = true;
                        V2rayController.StopV2ray(getApplicationContext());
                        txt_server.setText("");
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                        startActivity(intent);
                    }
                }

            }
        }, ApplicationHelper.getSplashTimeOut(this) * 1000);

        // The text goes to the dialog's own message area, not to the TextView inside
        // setProgressDialog's layout.
        dialog.setMessage("please wait for disconnect...");
        MobileAds.initialize(this, ApplicationHelper.getAdmobAppId(this));
        // The progress dialog is shown only once loading reports it has started, together with a
        // warning toast.
        AdmobManager.loadAD(this, new AdmobInterstitialLoadListener() {
            @Override
            public void onAdLoadingStart() {
                dialog.show();
                Toast.makeText(MainActivity.this, "Dont leave Application while Disconnecting", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onLoadedAd(InterstitialAd interstitialAd) {
                // With the user present the ad is shown and the tunnel keeps running until
                // onCloseAd. With the user away the tunnel is stopped and the process exits.
                if (!isAdmobTimeOutAD && isUserPresent) {
                    isAdmobTimeOutAD = true;
                    dialog.dismiss();
                    interstitialAd.show();
                } else if (!isUserPresent && !isAdmobTimeOutAD) {
                    isAdmobTimeOutAD = true;
                    V2rayController.StopV2ray(MainActivity.this);
                    txt_server.setText("");
                    System.exit(0);
                }

            }

            @Override
            public void onFailToLoadAd() {
                // A failed load with the user present stops the tunnel and opens
                // DisConnectActivity; with the user away it stops the tunnel and exits the
                // process.
                if (!isAdmobTimeOutAD && isUserPresent) {
                    isAdmobTimeOutAD = true;
                    dialog.dismiss();
                    V2rayController.StopV2ray(getApplicationContext());
                    if (isUserPresent) {
                        Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                        startActivity(intent);
                    }
                    txt_server.setText("");
                } else if (!isUserPresent && !isAdmobTimeOutAD) {
                    isAdmobTimeOutAD = true;
                    V2rayController.StopV2ray(MainActivity.this);
                    txt_server.setText("");
                    System.exit(0);
                    dialog.dismiss();
                }

            }

            @Override
            public void onCloseAd() {
                // Waits 200 ms after the ad closes, then stops the tunnel, clears the server line
                // and opens DisConnectActivity only if the user is still present.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txt_server.setText("");
                        V2rayController.StopV2ray(getApplicationContext());
                        if (isUserPresent) {
                            Intent intent = new Intent(MainActivity.this, DisConnectActivity.class);
                            startActivity(intent);
                        }
                    }
                }, 200);

            }
        });
    }


    /**
     * Connect flow, reached from connectedSuccessfully: it uses the same race as admobLoaderAD,
     * but with its own flag, and the tunnel stays up. The timer, a failure and a closed ad each
     * lead to ConnectedActivity when the user is present.
     */
    public void admobLoaderAC() {
        Log.e("aid", "success log send to server");
        isAdmobTimeOutAC = false;
        setProgressDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdmobTimeOutAC) {
                    if (isUserPresent) {
                        isAdmobTimeOutAC = true;
                        dialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                        startActivity(intent);
                    }
                }

            }
        }, ApplicationHelper.getSplashTimeOut(this) * 1000);

        dialog.setMessage("please wait for connecting");
        AdmobManager.loadAC(this, new AdmobInterstitialLoadListener() {
            @Override
            public void onAdLoadingStart() {

                // The dialog appears 100 ms later, and only if no path has claimed the race yet.
                // The Runnable does not check the flag again when it runs.
                if (!isAdmobTimeOutAC) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                            Toast.makeText(MainActivity.this, "Dont leave Application while connecting", Toast.LENGTH_LONG).show();
                        }
                    }, 100);

                }

            }

            @Override
            public void onLoadedAd(InterstitialAd interstitialAd) {
                // With the user present the ad is shown; ConnectedActivity follows from onCloseAd.
                if (!isAdmobTimeOutAC) {
                    if (isUserPresent) {
                        isAdmobTimeOutAC = true;
                        dialog.dismiss();
                        interstitialAd.show();
                    }
                }
                // A load finishing while the user is away, before the timeout fired, stops the
                // tunnel and ends the process.
                if (!isUserPresent && !isAdmobTimeOutAC) {
                    Toast.makeText(MainActivity.this, "Dont leave Application while connecting", Toast.LENGTH_LONG).show();
                    V2rayController.StopV2ray(getApplicationContext());
                    dialog.dismiss();
                    finish();
                    System.exit(0);
                }

            }

            @Override
            public void onFailToLoadAd() {
                // A failure claims the race even when the user is away, so the timer then does
                // nothing.
                if (!isAdmobTimeOutAC) {
                    isAdmobTimeOutAC = true;
                    dialog.dismiss();
                    if (isUserPresent) {
                        Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onCloseAd() {
                // Opens ConnectedActivity only if the user is still present; it does not check the
                // timeout flag.
                if (isUserPresent) {
                    Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
                    startActivity(intent);
                }
            }
        });
    }


    /**
     * Each attempt adds 20 to the progress. With a budget of 3, two errors retry (3→2→1) and the
     * third error reaches 0, so there are three attempts in all, with progress at 20, 40 and 60,
     * before notConnectedSuccessfully runs with progress reset to 0.
     */
    private void checkConnection() {
        setProgressPercentage(20);
        Log.e("el", "checkConnection");
        txt_server.setText("checking server connection ...");
        txt_server.setTextColor(getResources().getColor(R.color.colorWhite));
        prg_server.setVisibility(View.VISIBLE);
        isConnecting = true;

        responseTimeOut = ApplicationHelper.getResponseTimeOut(this);

        String url = ApplicationHelper.getUrl(this);
        Log.e("elph", "url is :" + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response counts only if the tunnel still reports the connected state.
                        // Otherwise it is dropped, with no retry and no failure path.
                        if (V2rayController.getV2rayState() == 3813) {
                            sendAndRecieveSet();
                            setProgressPercentage(100);
                            Log.e("elph", "onResponse in check");
                            if (isLogAllowed) {
                                sendSuccessLogToServer();
                                Log.e("log", "sendSuccessLogToServer");
                            } else {
                                Log.e("log", "notAllowedLog");
                                connectedSuccessfully();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("jordan", "onErrorResponse ");
                error.printStackTrace();
                retryNumber--;
                Log.e("jordan", "retryNumber" + retryNumber);
                if (retryNumber > 0) {
                    // A new attempt starts only while checks are allowed; otherwise the chain
                    // stops without calling notConnectedSuccessfully.
                    if (isCheckConnectionAllowed) {
                        checkConnection();
                    }
                } else {
                    currentProgress = 0;
                    notConnectedSuccessfully();
                }
            }
        });
        // Volley reads the timeout in milliseconds, and 0 retries means one try per request, so
        // the retryNumber loop alone controls repeats.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(ApplicationHelper.getResponseTimeOut(this),
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = ApplicationHelper.getRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Registers another stats listener that writes the upload and download speed strings to their
     * views on each report; any exception is swallowed.
     */
    public void sendAndRecieveSet() {
        V2rayController.registerV2rayStatsListener((state, duration, uploadSpeed, downloadSpeed, uplinkTotal, downlinkTotal) -> {
            try {
                txt_sendSpeed.setText(uploadSpeed);
                txt_recieveSpeed.setText(downloadSpeed);
            } catch (Exception e) {

            }
        });
    }

    /**
     * Marks the normal server as connected, which the onCreate check reads. loadForeign preloads
     * the ad that the button handler later shows through isForeignReadyToShow.
     */
    public void connectedSuccessfully() {
        Log.e("log", "connectedSuccessfully");
        sendAndRecieveSet();
        ConnectToServerChecker.isConnectedToNormalServer = true;
        // Skipped when the activity was created while already connected, so reopening the screen
        // does not show the connect ad again.
        if (isAdmobLoaderAllowed) {
            admobLoaderAC();
        }
        AnimationHelper.pauseView(img_loader);
        isConnected = true;
        isStatusTapToConnect = false;
        connection.setAlpha(1f);
        AdmobManager.loadForeign(MainActivity.this);
        txt_server.setText("");
        txt_server.setTextColor(getResources().getColor(R.color.colorGreen));
        prg_server.setVisibility(View.INVISIBLE);
        isConnecting = false;
        status.setText("CONNECTED");
        connection.setImageResource(R.drawable.btn_connected);
        status.setTextColor(getResources().getColor(R.color.colorGreen));
    }


    /**
     * Stops the tunnel first. Both log outcomes, and the no-log path, continue to
     * getNewServerAndTryConnect.
     */
    public void notConnectedSuccessfully() {
        txt_server.setText("Please wait,trying connect to next server ...");
        txt_server.setTextColor(getResources().getColor(R.color.colorYellow));
        V2rayController.StopV2ray(MainActivity.this);
        if (isLogAllowed) {
            sendFailLogToServer();
        } else {
            getNewServerAndTryConnect();

        }
        prg_server.setVisibility(View.INVISIBLE);
        Toast.makeText(this, "Changing server please wait ... ", Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the dialog field with a new non-cancelable dialog that holds an indeterminate
     * spinner and an empty text view. Only code can dismiss it, which the ad flows and onStop do.
     */
    public void setProgressDialog() {

        int llPadding = 30;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(llPadding, llPadding, llPadding, llPadding);
        ll.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam.gravity = Gravity.CENTER;
        ll.setLayoutParams(llParam);

        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        // Left padding 8 and right padding 30 separate the spinner from the text that follows it.
        progressBar.setPadding(8, 8, llPadding, 8);
        progressBar.setLayoutParams(llParam);


        LinearLayout.LayoutParams llParam2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParam2.gravity = Gravity.CENTER;
        TextView tvText = new TextView(this);
        tvText.setTextColor(Color.parseColor("#ffffff"));
        tvText.setTextSize(14);
        tvText.setLayoutParams(llParam2);

        ll.addView(progressBar);
        ll.addView(tvText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(ll);

        dialog = builder.create();
        // Sizes the dialog window to wrap its content instead of the default width.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    protected void onResume() {
        OoOo.get(this);
        Log.e("log", "onResume in main");
        // Re-allows the connect ad whenever the tunnel is not in the connected state, undoing the
        // onCreate choice.
        if (V2rayController.getV2rayState() != 3813) {
            isAdmobLoaderAllowed = true;
        }
        super.onResume();
        isInMainActivity = true;
    }

    /**
     * The amount is added, not set: two probe attempts give 20 then 40, and a success after that
     * adds 100. The max stays 100.
     */
    public void setProgressPercentage(int amount) {
        currentProgress += amount;
        progressBar.setProgress(currentProgress);
        progressBar.setMax(100);
    }

    /**
     * Looks up the device's public network through ip-api.com with a 10 second timeout and no
     * retries. country becomes regionName, a comma and city, and spaces become underscores in
     * mainIsp and mainCountry, so "New York" becomes "New_York".
     */
    public void getNetworkDetail() {
        String url = "http://ip-api.com/json/";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            country = jsonObject.getString("regionName") + "," + jsonObject.getString("city");
                            Log.e("jordan", "location : " + country);
                            isp = jsonObject.getString("isp");
                            Log.e("jordan", "isp : " + isp);
                            city = jsonObject.getString("city");
                            org = jsonObject.getString("isp");
                            countryCode = jsonObject.getString("countryCode");
                            mainIsp = isp.replace(" ", "_");
                            Log.e("log", "mainIsp is : " + mainIsp);
                            mainCountry = country.replace(" ", "_");
                            Log.e("log", "mainCountry is : " + mainCountry);
                            boolean isIranian = ApplicationHelper.getIsIranian(MainActivity.this);
                            // The flag is set only when the lowercased country code contains "ir"
                            // and the flag is not already set; it is never cleared here.
                            if (countryCode.toLowerCase().contains("ir") && !isIranian) {
                                ApplicationHelper.setIsIranian(MainActivity.this, true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("jordan", "onErrorResponse ");
                error.printStackTrace();
                // Only the underscore variants get a fallback; country, isp, city and org stay
                // unset after an error.
                mainCountry = "unknown";
                mainIsp = "unknown";


            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = ApplicationHelper.getRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Both the response and the error continue to getNewServerAndTryConnect, so a failed log call
     * never blocks the server change.
     */
    public void sendFailLogToServer() {
        LogStateListener logStateListener = new LogStateListener() {
            @Override
            public void onResponseLog() {
                getNewServerAndTryConnect();
            }

            @Override
            public void onErrorResponseLog() {
                getNewServerAndTryConnect();
            }
        };
        SendLogToBackend.sendFailLogToServer(this, android_id, operatorname, isp, country, city, org, logStateListener);
    }

    /**
     * Both outcomes end in connectedSuccessfully, so the log call only delays the connected UI.
     */
    public void sendSuccessLogToServer() {
        LogStateListener logStateListener = new LogStateListener() {
            @Override
            public void onResponseLog() {
                Log.e("log", "onResponseLog");
                connectedSuccessfully();
            }

            @Override
            public void onErrorResponseLog() {
                Log.e("log", "onErrorResponseLog");
                connectedSuccessfully();
            }
        };
        SendLogToBackend.sendSuccessLogToServer(this, android_id, operatorname, isp, country, city, org, logStateListener);
    }

    /**
     * After 1 s it stops the tunnel and requests a new server config. One second later, if cancel
     * has not cleared isAllowedChangeServer, it refreshes the label and clicks the button, which
     * reads whatever config ApplicationHelper holds at that moment.
     */
    public void getNewServerAndTryConnect() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                V2rayController.StopV2ray(MainActivity.this);
                ServerHelper.getServerJsonFromBackend(MainActivity.this, mainIsp, operatorname);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAllowedChangeServer) {
                            txt_country.setText(ApplicationHelper.getServerLocation(MainActivity.this) + "  " + ApplicationHelper.getServerName(MainActivity.this));
                            connection.callOnClick();
                        }
                    }
                }, 1000);

            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the stats listeners so tunnel reports no longer reach this activity after it is
        // destroyed.
        V2rayController.unRegisterV2rayStatsListeners();
    }

    @Override
    public void onStart() {
        AdmobManager.onStart();
        super.onStart();
        // Marks the user present again, so pending ad callbacks may start activities.
        isUserPresent = true;
        isInMainActivity = true;
    }

    /**
     * Dismisses any ad dialog and marks the user absent. After 60 s, if onStart or onResume has
     * not marked the activity active again, it finishes, and stops the tunnel only when the tunnel
     * is on the ad server.
     */
    @Override
    public void onStop() {
        isUserPresent = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        isInMainActivity = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isInMainActivity) {
                    finish();
                    if (ConnectToServerChecker.isConnectedToAdServer) {
                        V2rayController.StopV2ray(MainActivity.this);
                    }
                }
            }
        }, 60000);

        super.onStop();
    }
}
