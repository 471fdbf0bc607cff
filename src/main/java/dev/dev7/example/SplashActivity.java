/*
 * Shows a progress splash while it fetches app settings from a backend, looks up the device's
 * network location, and can route traffic through a V2Ray tunnel to an ad server before loading an
 * interstitial ad and opening MainActivity. onCreate starts the location lookup, the settings
 * request and a V2Ray state listener at once. A settings response leads to getAdServerFromBackend
 * and possibly connectToAdServer; the listener's connected event then runs
 * checkAdServerConnection, which probes a URL, optionally sends a log, and calls
 * onGetDataFromServerFinished to load the ad. Several retry loops share one retryNumber budget,
 * and one-shot flags decide which of a timer or a network callback goes on.
 */
package dev.dev7.example;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belritro.org.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import dev.dev7.example.AdmobLoader.AdmobInterstitialLoadListener;
import dev.dev7.example.AdmobLoader.AdmobManager;
import dev.dev7.example.AdmobLoader.InterstitialAdLoaderSP;
import dev.dev7.example.Api.Response.GetProxiesResponse;
import dev.dev7.example.Helper.AdServerHelper;
import dev.dev7.example.Helper.AdServerResponseListener;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.Helper.JsonParser;
import dev.dev7.example.Helper.LogStateListener;
import dev.dev7.example.Helper.SendAdServerLogToBackend;
import dev.dev7.example.Helper.ServerHelper;
import dev.dev7.example.Helper.Validator;
import dev.dev7.example.model.AppSetting;
import dev.dev7.lib.v2ray.V2rayController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends ParentActivity {

    /**
     * Interstitial unit id read once in onCreate, before handleApiResponse stores fresh settings;
     * its validity decides in onGetDataFromServerFinished whether an ad load is tried at all.
     */
    public String interSp;
    /**
     * One-shot guard for checkAdServerConnection: whichever of the timeout timer, probe response
     * or probe error sets it first proceeds, and later callbacks do nothing. Nothing in this class
     * resets it.
     */
    public boolean isCheckConnectionProcessFinished;
    public boolean isIraninan;
    public int responseTimeOut;
    public String countryCode;
    /**
     * Last tunnel state seen by the stats listener, starting at 0, so each connect or disconnect
     * handler runs once per change rather than on every stats tick.
     */
    public int LAST_V2RAY_STATE;
    /**
     * Retry budget shared by the settings request, the ad server fetch and the connection probe.
     * With a stored value of 5, the settings request fails and retries at 4, 3, 2 and 1, and the
     * fifth failure reaches 0 and shows the error dialog. It is reloaded from storage in onCreate,
     * on dialog Retry and in connectToAdServer.
     */
    private int retryNumber = 5;
    private ProgressBar progressBar;
    /**
     * Both allow flags are read from storage in onCreate and read again after handleApiResponse
     * stores the backend's values.
     */
    boolean isAdServerAllowed;
    boolean isLogAllowed;
    /**
     * True between onStart and onStop; the ad and probe callbacks check it to stop the tunnel,
     * finish or exit the process when the screen has left the foreground.
     */
    private boolean isUserPresent;
    /**
     * ISP name with spaces replaced by underscores, or "unknown" if the location lookup fails;
     * passed to the backend server and ad server requests.
     */
    private String mainIsp;
    private String isp;
    /**
     * Holds "regionName,city" from the location lookup, sent with the ad server logs.
     */
    private String country;
    private String mainCountry;
    private String android_id;
    private String operatorname;
    private String city;
    private String org;
    /**
     * Set by whichever of the splash timer, ad loaded or ad failed callback comes first, so only
     * one of them shows the ad or opens MainActivity.
     */
    private boolean isAdmobProcessFinished = false;
    private TextView txt_percent;
    /**
     * Running total of the progress bar; setProgressPercentage adds to it, and the percent label
     * text is set on its own by each caller.
     */
    private int currentProgress = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        super.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.progressBar);
        txt_percent = findViewById(R.id.txt_percent);
        // Read here only for the log; the timers later read the stored timeout again.
        int splashTimeOut = ApplicationHelper.getSplashTimeOut(SplashActivity.this);
        retryNumber = ApplicationHelper.getRetryNumber(SplashActivity.this);
        Log.e("splash", "timeis:" + splashTimeOut);

        Log.e("iran", "isIranian =>>" + ApplicationHelper.getIsIranian(this));

        isAdServerAllowed = ApplicationHelper.getIsAdServerAllowed(this);
        isLogAllowed = ApplicationHelper.getIsLogAllowed(this);

        Log.e("log", "isLogAlloed : " + isLogAllowed);

        // Device identifier sent with the success and failure logs to the backend.
        android_id = Settings.Secure.getString(SplashActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("aid", "device id is : " + android_id);

        interSp = ApplicationHelper.getAdmobInterstitialSP(this);

        Log.e("log", "isConnectedToNormalServer" + ConnectToServerChecker.isConnectedToNormalServer);

        // The TelephonyManager is kept in the static ServerHelper.tm, and the SIM operator name is
        // passed along with every backend server request.
        ServerHelper.tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        operatorname = ServerHelper.tm.getSimOperatorName();
        Log.e("log", "operatorname is :" + operatorname);


        // The result is discarded here; the call refreshes isIraninan from storage.
        isAdServerAllowedToRun();
        // The location and settings requests are queued together, so their responses can arrive in
        // either order.
        getNetworkDetail();
        getJsonFromServer();
        Log.e("isAdServer", "is Ad allowed to run " + isAdServerAllowedToRun());
        Log.e("isAdServer", "beforeIfisAdServerAllowed");


        // Handlers run only when the reported state differs from the last one; any exception
        // thrown inside a handler is swallowed so the listener keeps working.
        V2rayController.registerV2rayStatsListener((state, duration, uploadSpeed, downloadSpeed, upload, download) -> {
            try {
                if (state != LAST_V2RAY_STATE) {
                    switch (state) {

                        case 3813: // tunnel connected
                            Log.e("server", "V2RAY_TUN_CONNECTED");
                            onConnected();
                            break;
                        case 4309: // tunnel connecting
                            Log.e("server", "V2RAY_TUN_CONNECTING");
                            onConnecting();
                            break;
                        case 4329: // tunnel disconnected
                            Log.e("server", "V2RAY_TUN_DISCONNECTED");
                            onDisconnected();
                            break;
                    }
                    // Every new state is recorded, including ones without a case, so a repeat of
                    // the same state never runs a handler again.
                    LAST_V2RAY_STATE = state;
                }
            } catch (Exception ignored) {
            }
        });

    }

    /**
     * True only when the stored ad server flag is on, the tunnel is in the disconnected state and
     * VPN consent is already granted. isPermissionNeeded is called three times, and only the call
     * in the return value decides the result.
     */
    private boolean isAdServerAllowedToRun() {
        isIraninan = ApplicationHelper.getIsIranian(SplashActivity.this);

        // 4329: tunnel disconnected
        boolean stateNotConnected = V2rayController.getV2rayState() == 4329;
        isPermissionNeeded();
        Log.e("log", "is permision granted : " + isPermissionNeeded());
        boolean isConnectedToNormalServer = ConnectToServerChecker.isConnectedToNormalServer;
        return isAdServerAllowed && stateNotConnected && !isPermissionNeeded();
    }

    /**
     * Fetches the app settings with a 12 second timeout and no Volley retries; failures are
     * retried by hand against retryNumber.
     */
    private void getJsonFromServer() {
        Log.e("server", "getJsonFromServer");
        Log.e("teta", "currentgetJson : " + currentProgress);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, "http://backend.example/api/AppSetting/aid",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The ad server fetch starts before the settings are parsed; its callback
                        // checks isAdServerAllowedToRun again when it answers.
                        getAdServerFromBackend();
                        setProgressPercentage(20);
                        txt_percent.setText("20%");

                        Log.e("log", "is ad server allowed : " + isAdServerAllowed);
                        Log.e("teta", "currentResponse : " + currentProgress);

                        handleApiResponse(response);
                        // Re-read because handleApiResponse has just stored the backend's flags.
                        isAdServerAllowed = ApplicationHelper.getIsAdServerAllowed(SplashActivity.this);
                        isLogAllowed = ApplicationHelper.getIsLogAllowed(SplashActivity.this);
                        // When the ad server path is not allowed, ad loading starts here;
                        // otherwise the ad server and probe chain reaches
                        // onGetDataFromServerFinished later.
                        if (!isAdServerAllowedToRun()) {
                            Log.e("tost", "raftim vase load admob");
                            onGetDataFromServerFinished();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                retryNumber--;
                Log.e("debug", "retryNumber" + retryNumber);
                if (retryNumber > 0) {
                    // Each retry clears the progress bar so the next successful response starts
                    // again from zero.
                    currentProgress = 0;
                    getJsonFromServer();
                } else {

                    showNetworkErrorDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry from the dialog restores the full budget before asking again.
                            retryNumber = ApplicationHelper.getRetryNumber(SplashActivity.this);
                            getJsonFromServer();
                        }
                    });

                }
            }
        });
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(12000, 0, 1f));
        ApplicationHelper.getRequestQueue(this).add(stringRequest);
    }

    /**
     * The dialog cannot be dismissed by back press; Exit finishes the activity and ends the
     * process. If the activity is already finishing, it is finished without showing the dialog.
     */
    private void showNetworkErrorDialog(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("no internet connection")
                .setCancelable(false)
                .setPositiveButton("Retry", onClickListener)
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        System.exit(0);
                    }
                });
        AlertDialog alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Parses the settings response and stores it in one of three ways. If all ad ids are present
     * and ads are active, everything is stored. Otherwise the ad ids are stored as empty strings
     * and the other settings are kept. If no setting block is present, fixed defaults are stored.
     * A response that cannot be parsed stores nothing. The locals responseTimeOut and retryNumber
     * shadow the fields and do not change them.
     */
    public void handleApiResponse(String response) {
        Log.e("server", "handleApiResponse");
        GetProxiesResponse proxiesResponse = JsonParser.parseJsonApiSetting(response);
        Log.e("aid", "proxiesResponse is : " + proxiesResponse);
        if (proxiesResponse != null) {
            AppSetting appSetting = proxiesResponse.getAppSetting();
            if (appSetting != null) {
                int responseTimeOut = appSetting.getResponseTimeOut();
                int retryNumber = appSetting.getRetryNumber();
                String appId = appSetting.getAppId();
                String interAC = appSetting.getInterAC();
                String interAD = appSetting.getInterAD();
                String interSP = appSetting.getInterSP();
                String interPreOne = appSetting.getInterPreOne();
                String interPreTwo = appSetting.getInterPreTwo();
                String banner = appSetting.getBanner();
                String shareUi = appSetting.getShareUi();
                boolean isCheckIp = appSetting.isCheckIp();
                int timeOut = appSetting.getSplashTimeOut();
                boolean isAdmobActive = appSetting.isAdmobActive();
                boolean isSplashActive = appSetting.isSplashActive();
                boolean isUpdateForce = appSetting.isUpdateForce();
                String storeVersion = appSetting.getStoreVersion();
                String url = appSetting.getUrl();
                String serverApiRoute = appSetting.getServerApiRoute();
                boolean isLogAllowedJson = appSetting.isLogAllowed();
                boolean isAdServerAllowedJson = appSetting.isAdServerAllowed();
                Log.e("splash", "splash time out is :" + timeOut);
                // A single null ad id or an inactive ad flag blanks all seven ad ids, so
                // Validator.isValid on the unit id later fails and no ad load is tried.
                if (appId != null && interAC != null && interAD != null && interSP != null && interPreOne != null && interPreTwo != null && banner != null && isAdmobActive) {
                    ApplicationHelper.setAppDetails(SplashActivity.this, appId, interAC, interAD, interSP, interPreOne, interPreTwo, banner, timeOut, isAdmobActive, isSplashActive,
                            storeVersion, isUpdateForce, retryNumber, responseTimeOut, isCheckIp, shareUi, url, serverApiRoute, isLogAllowedJson, isAdServerAllowedJson);
                } else
                    ApplicationHelper.setAppDetails(SplashActivity.this, "", "", "", "", "", "", "", timeOut, isAdmobActive, isSplashActive,
                            storeVersion, isUpdateForce, retryNumber, responseTimeOut, isCheckIp, shareUi, url, serverApiRoute, isLogAllowedJson, isAdServerAllowedJson);
            } else
                ApplicationHelper.setAppDetails(SplashActivity.this, "", "", "", "", "", "", "", 0, true, true, "", false, 4, 5000, false, "", "http://www.google.com", "", false, false);
        }

    }

    /**
     * Reached from the settings response, the ad server error path, the probe and its timer, and
     * the log callbacks; it adds 10 to the bar and starts ad loading.
     */
    private void onGetDataFromServerFinished() {

        AdmobManager.loadForeign(SplashActivity.this);
        setProgressPercentage(10);
        txt_percent.setText("50%");
        Log.e("log", "adServerId is : " + ApplicationHelper.getAdServerId(this));
        Log.e("server", "onGetDataFromServerFinished");
        Log.e("teta", "onGetDataFromServerFinished");
        Log.e("teta", "appId : " + ApplicationHelper.getAdmobAppId(SplashActivity.this));
        Log.e("log", "load foreign started");

        List<String> spList = new ArrayList<>();
        spList.add("IAL3");
        spList.add("IAL4");
        spList.add("IAL0");
        spList.add("IAL1");
        spList.add("IAL2");


        // Without a valid unit id, MainActivity opens straight away in the else branch.
        if (Validator.isValid(interSp)) {

            MobileAds.initialize(getApplicationContext(), ApplicationHelper.getAdmobAppId((SplashActivity.this)));
            Log.e("teta", "else");

            // Timeout race against the ad load: with a stored timeout of 8 the delay is 8000 ms,
            // and if no ad callback has set the flag by then MainActivity opens.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdmobProcessFinished) {
                        Log.e("splash", "timeoute");
                        isAdmobProcessFinished = true;
                        goToMainActivity();
                    }
                }
            }, ApplicationHelper.getSplashTimeOut(this) * 1000);

            AdmobManager.loadSP(SplashActivity.this, new AdmobInterstitialLoadListener() {
                @Override
                public void onAdLoadingStart() {
                    Log.e("", "onAdLoadingStart");
                    // Loading start adds 50 to the bar, so a full run of 20, 10 and 50 gives 80
                    // before the final 20.
                    setProgressPercentage(50);
                    txt_percent.setText("80%");
                }

                @Override
                public void onLoadedAd(InterstitialAd ad) {
                    Log.e("", "onLoadedAd");
                    if (!isAdmobProcessFinished) {
                        isAdmobProcessFinished = true;
                        // The ad is shown, and MainActivity opens only from onCloseAd. If the user
                        // has already left, the tunnel and the ad manager are stopped and the
                        // process ends.
                        ad.show();
                        setProgressPercentage(20);
                        txt_percent.setText("100%");
                        if (!isUserPresent) {
                            V2rayController.StopV2ray(SplashActivity.this);
                            AdmobManager.onStop();
                            System.exit(0);
                        }
                    }

                }

                @Override
                public void onFailToLoadAd() {
                    Log.e("", "onFailToLoadAd==>");
                    if (!isAdmobProcessFinished) {
                        isAdmobProcessFinished = true;
                        // A failed load opens MainActivity unless the timer has already done so.
                        goToMainActivity();
                        setProgressPercentage(20);
                        txt_percent.setText("100%");
                    }
                }

                @Override
                public void onCloseAd() {
                    Log.e("", "onCloseAd");
                    // Closing the ad navigates without checking the flag, since reaching here
                    // means onLoadedAd already set it.
                    goToMainActivity();

                }
            });

        } else {
            Log.e("aid", "spNull");

            // The flag is set so that no ad callback can start a second navigation.
            InterstitialAdLoaderSP.setActivity(null, "", null);


            isAdmobProcessFinished = true;
            goToMainActivity();
        }

    }


    /**
     * Marks the ad server as not connected, then starts V2Ray with the stored ad server config
     * only if VPN consent is already granted; without consent nothing further is started here.
     * Progress and the retry budget are reset for the probe that follows.
     */
    public void connectToAdServer() {
        Log.e("server", "connectToAdServer");
        ConnectToServerChecker.isConnectedToAdServer = false;
        Log.e("log", "connectToAdServer start");


        String adServerConfig = ApplicationHelper.getAdServerConfig(SplashActivity.this);

        if (!isPermissionNeeded()) {

            Log.e("log", "allowed");
            currentProgress = 0;
            Log.e("log", "adConfig is : " + ApplicationHelper.getAdServerConfig(SplashActivity.this));
            Log.e("log", "adConfig is : " + ApplicationHelper.getAdServerName(SplashActivity.this));
            retryNumber = ApplicationHelper.getRetryNumber(SplashActivity.this);
            Log.e("log", "adServerId connect to server : " + ApplicationHelper.getAdServerId(SplashActivity.this));

            V2rayController.StartV2ray(getApplicationContext(), adServerConfig, null);

        } else {
            Log.e("log", "permission is not granted");
        }
    }

    /**
     * A connected event counts as the ad server only when the static normal server flag is off;
     * then the probe starts.
     */
    public void onConnected() {
        Log.e("server", "onConnected");
        if (!ConnectToServerChecker.isConnectedToNormalServer) {
            ConnectToServerChecker.isConnectedToAdServer = true;
            checkAdServerConnection();
        }


    }

    public void onConnecting() {
        Log.e("server", "onConnecting");


    }

    public void onDisconnected() {
        Log.e("server", "onDisconnected");
        // Any disconnect clears the static ad server flag, whatever was connected.
        ConnectToServerChecker.isConnectedToAdServer = false;
    }

    /**
     * Races a timer against a probe request to the stored URL. The timer fires after the splash
     * timeout and acts only while the user is present: it stops a connected tunnel, waits 1
     * second, then sends the failure log or goes on to ad loading. Each retry from the error path
     * posts another timer.
     */
    private void checkAdServerConnection() {
        Log.e("server", "checkConnection");

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!isCheckConnectionProcessFinished && isUserPresent) {
                    setProgressPercentage(10);
                    txt_percent.setText("50%");
                    Log.e("log", "time out in check ad  server connection");
                    isCheckConnectionProcessFinished = true;
                    // 3813: tunnel connected
                    if (V2rayController.getV2rayState() == 3813) {
                        V2rayController.StopV2ray(SplashActivity.this);
                    }
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {

                                    if (isLogAllowed) {
                                        sendFailLogToServer();
                                    } else {
                                        onGetDataFromServerFinished();
                                    }
                                }
                            }, 1000);

                }
            }
        }, ApplicationHelper.getSplashTimeOut(this) * 1000);
        // Stored here, while the retry policy below reads the timeout from storage again, in
        // milliseconds.
        responseTimeOut = ApplicationHelper.getResponseTimeOut(this);
        String url = ApplicationHelper.getUrl(this);
        Log.e("elph", "url is :" + url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A response counts only while the tunnel is still connected; otherwise it
                        // is ignored and the timer or a later attempt decides.
                        if (V2rayController.getV2rayState() == 3813) {
                            setProgressPercentage(30);
                            txt_percent.setText("40%");
                            if (!isCheckConnectionProcessFinished) {
                                // If the user has left, the tunnel is stopped and the activity
                                // finishes, but the flag, the log and ad loading below still run.
                                if (!isUserPresent) {
                                    V2rayController.StopV2ray(SplashActivity.this);
                                    ConnectToServerChecker.isConnectedToAdServer = false;
                                    finish();
                                }
                                isCheckConnectionProcessFinished = true;
                                Log.e("elph", "onResponse in check");
                                if (isLogAllowed) {
                                    sendSuccessLogToServer();
                                    Log.e("log", "sendSuccessLogToServer");

                                } else {
                                    Log.e("log", "notAllowedLog");
                                    onGetDataFromServerFinished();
                                }

                            }


                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("debug", "onErrorResponse ");
                error.printStackTrace();
                // Errors arriving after the timer or a response has finished the check are
                // ignored. With budget left, the probe repeats if the user is present or the
                // process exits; with none left it moves to a new server, or finishes if the user
                // is away.
                if (!isCheckConnectionProcessFinished) {
                    retryNumber--;
                    Log.e("debug", "retryNumber" + retryNumber);
                    if (retryNumber > 0) {
                        if (isUserPresent) {
                            checkAdServerConnection();

                        } else {
                            System.exit(0);

                        }


                    } else if (isUserPresent) {
                        getNewServerAndTryConnect();

                    } else {
                        finish();
                    }
                }

            }
        }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(ApplicationHelper.getResponseTimeOut(this), 0, 1f));
        ApplicationHelper.getRequestQueue(this).add(stringRequest);
    }

    /**
     * Stats listeners are removed first so later tunnel events cannot run the handlers;
     * MainActivity starts after 2 seconds with NEW_TASK and CLEAR_TOP, and the splash finishes.
     */
    public void goToMainActivity() {
        V2rayController.unRegisterV2rayStatsListeners();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 2000);

    }

    /**
     * Looks up location and ISP from a public IP geolocation service with a 10 second timeout and
     * no Volley retries. Either way the backend server list is then requested with mainIsp and the
     * operator name.
     */
    public void getNetworkDetail() {
        String httpUrl = "http://ip-api.com/json/";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.GET, httpUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("server", "onResponse in network");
                        try {
                            // A missing key throws JSONException and skips the rest of the block,
                            // but the backend request below still runs with whatever fields were
                            // set before the throw.
                            country = response.getString("regionName") + "," + response.getString("city");
                            Log.e("debug", "location : " + country);
                            isp = response.getString("isp");
                            Log.e("debug", "isp : " + isp);
                            countryCode = response.getString("countryCode");
                            mainIsp = isp.replace(" ", "_");
                            Log.e("log", "mainIsp is : " + mainIsp);
                            mainCountry = country.replace(" ", "_");
                            Log.e("log", "mainCountry is : " + mainCountry);
                            city = response.getString("city");
                            org = response.getString("isp");
                            boolean isIranianLocal = ApplicationHelper.getIsIranian(SplashActivity.this);
                            // Matches any country code containing "ir" after lowercasing; it only
                            // ever sets the stored flag to true and never clears it.
                            if (countryCode.toLowerCase().contains("ir") && !isIranianLocal) {
                                ApplicationHelper.setIsIranian(SplashActivity.this, true);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ServerHelper.getServerJsonFromBackend(SplashActivity.this, mainIsp, operatorname);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("server", "onErrorResponse in network");
                error.printStackTrace();
                // On failure mainIsp becomes "unknown", while isp, city and org keep their earlier
                // values for the logs.
                mainCountry = "unknown";
                mainIsp = "unknown";
                ServerHelper.getServerJsonFromBackend(SplashActivity.this, mainIsp, operatorname);

            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        ApplicationHelper.getRequestQueue(this).add(jsonObjectRequest);

    }

    /**
     * Adds the given amount to the running total instead of setting it; for example, 20 then 10
     * leaves the bar at 30.
     */
    public void setProgressPercentage(int progress) {
        currentProgress += progress;
        progressBar.setProgress(currentProgress);
        progressBar.setMax(100);
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, so a non-null intent
     * means consent is still needed. This class never launches that intent.
     */
    public boolean isPermissionNeeded() {
        Intent intent = VpnService.prepare(getApplicationContext());
        return intent != null;
    }


    /**
     * On success it connects only if the ad server path is still allowed. On error it retries from
     * the shared budget, and once the budget is spent it goes to ad loading only if the path is
     * allowed, since the settings response already did so in the other case.
     */
    public void getAdServerFromBackend() {
        Log.e("server", "getAdServerFromBackend");
        AdServerResponseListener onAdServerResponseListener = new AdServerResponseListener() {
            @Override
            public void onResponse(String response) {
                Log.e("server", "onResponseGetAdServer");
                if (isAdServerAllowedToRun()) {
                    connectToAdServer();
                } else {
                    Log.e("log", "ad server not allowed or not iranian or vpn is connected");
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("server", "onErrorResponseGetAdServer");

                retryNumber--;
                if (retryNumber > 0) getAdServerFromBackend();
                else if (isAdServerAllowedToRun()) onGetDataFromServerFinished();
            }
        };
        AdServerHelper.getAdServerJsonFromBackend(this,mainIsp, operatorname, onAdServerResponseListener);
    }

    /**
     * Both outcomes of the failure log lead to ad loading, so a failed log never blocks the
     * splash.
     */
    public void sendFailLogToServer() {
        LogStateListener logStateListener = new LogStateListener() {
            @Override
            public void onResponseLog() {
                Log.e("log", "AdOnResponseLog");
                onGetDataFromServerFinished();
            }

            @Override
            public void onErrorResponseLog() {
                Log.e("log", "AdOnErrorResponseLog");
                onGetDataFromServerFinished();
            }
        };

        SendAdServerLogToBackend.sendFailLogToServer(this, android_id, operatorname, isp, country, city, org, logStateListener);
    }

    /**
     * Mirrors sendFailLogToServer for a working ad server; either outcome continues to ad loading.
     */
    public void sendSuccessLogToServer() {
        LogStateListener logStateListener = new LogStateListener() {
            @Override
            public void onResponseLog() {
                Log.e("log", "AdOnResponseLog");
                Log.e("log","serverId is  =>>"+ApplicationHelper.getServerId(SplashActivity.this));
                onGetDataFromServerFinished();
            }

            @Override
            public void onErrorResponseLog() {
                Log.e("log", "AdOnErrorResponseLog");
                onGetDataFromServerFinished();
            }
        };

        SendAdServerLogToBackend.sendSuccessLogToServer(this, android_id, operatorname, isp, country, city, org, logStateListener);
    }


    /**
     * Stops the tunnel, waits 1 second, then asks the backend for another ad server. Success
     * reconnects while the user is present, and connectToAdServer resets the retry budget. An
     * error ends the check once and goes to ad loading.
     */
    public void getNewServerAndTryConnect() {
        Log.e("log", "getNewServerAndTryConnect");
        V2rayController.StopV2ray(SplashActivity.this);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ConnectToServerChecker.isConnectedToAdServer = false;
                AdServerResponseListener listener = new AdServerResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("log", "onResponse adServer next");
                        if (isUserPresent) {
                            connectToAdServer();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isCheckConnectionProcessFinished) {
                            isCheckConnectionProcessFinished = true;
                            onGetDataFromServerFinished();
                        }
                    }
                };
                AdServerHelper.getAdServerJsonFromBackend(SplashActivity.this,mainIsp, operatorname, listener);

            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the screen as visible for the callbacks that check isUserPresent.
        isUserPresent = true;
        AdmobManager.onStart();

    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop so callbacks running after this point see the user as gone.
        isUserPresent = false;
        super.onStop();
    }

}
