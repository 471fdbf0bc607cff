/*
 * Runs the splash activity against the local backend and checks what it stores, which requests it
 * sends and which screen it starts next. Each test shapes the outcome through the backend data,
 * the stored settings, or the ad and tunnel controllers before building the activity, then waits
 * on the main looper through the base class helpers. Together the tests cover a first launch, the
 * splash ad, parsing of the settings reply, the retry dialog, and the ad-server warm-up with its
 * check, logs and fallbacks.
 */
package dev.dev7.example;

import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.StubBackend;

import com.belritro.org.R;
import com.google.android.gms.ads.InterstitialAd;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.lib.v2ray.V2rayController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void launchStoresSettingsAndServerThenOpensHome() throws Exception {
        // The SIM operator name reappears, URL-encoded with %20 for the space, in the server
        // request's operator parameter asserted below.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Example Mobile");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), startedScreen(splash));
        assertEquals("http://backend.example/api/Check", ApplicationHelper.getUrl(app));
        assertEquals("unit-sp", ApplicationHelper.getAdmobInterstitialSP(app));
        assertEquals(3, ApplicationHelper.getRetryNumber(app));
        assertEquals("Frankfurt 1", ApplicationHelper.getServerName(app));
        // A fresh launch makes exactly one IP lookup and one server fetch.
        assertEquals(1, requests("GET ip-api.com/json/"));
        assertEquals(1, requests("GET backend.example/api/Server?isp=Example_Net&operator=Example%20Mobile"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashAdIsShownAndHomeOpensWhenItCloses() throws Exception {
        storeSettingsAndServer();
        // With the ad server turned off and ad loads set to fill, splash shows an interstitial,
        // which closes at once, and home opens after it.
        setting().put("adServerAllowed", false);
        InterstitialAd.setFillForTests(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), startedScreen(splash));
        assertEquals("100%", ((android.widget.TextView) splash.findViewById(com.belritro.org.R.id.txt_percent)).getText().toString());
    }

    @Test
    public void settingsWithoutAdsStoreNoAdUnitsButTheRestAndUnreadableOnesStoreNothing() throws Exception {
        storeSettingsAndServer();
        // Built without setup, so no lifecycle step runs and handleApiResponse is fed each reply
        // text directly.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();

        // A reply that isn't JSON leaves the stored retry number of 3 untouched.
        splash.handleApiResponse("<html>not json</html>");
        assertEquals(3, ApplicationHelper.getRetryNumber(app));

        // Without the banner block the interstitial unit is stored as empty, while the other keys
        // still take their new values.
        setting().remove("banner");
        setting().put("retryNumber", 2).put("url", "http://backend.example/api/Check2");
        splash.handleApiResponse("{\"appSetting\":" + setting() + "}");
        assertEquals("", ApplicationHelper.getAdmobInterstitialSP(app));
        assertEquals(2, ApplicationHelper.getRetryNumber(app));
        assertEquals("http://backend.example/api/Check2", ApplicationHelper.getUrl(app));
        assertTrue(ApplicationHelper.getIsLogAllowed(app));

        // An empty object falls back to defaults: retry number 4, timeout 5000, the default check
        // URL, logging off.
        splash.handleApiResponse("{}");
        assertEquals(4, ApplicationHelper.getRetryNumber(app));
        assertEquals(5000, ApplicationHelper.getResponseTimeOut(app));
        assertEquals("http://www.google.com", ApplicationHelper.getUrl(app));
        assertFalse(ApplicationHelper.getIsLogAllowed(app));
    }

    @Test
    public void unreachableBackendAsksToRetryAndRetryFetchesAgain() throws Exception {
        // With the server stopped every request fails, so the no-connection dialog appears.
        backend.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("no internet connection", message(dialog));

        // start() points the JVM proxy at the new server's port, so the retry click reaches it,
        // and its request list starts empty.
        backend = new StubBackend().start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(MainActivity.class.getName(), startedScreen(splash));
        assertEquals(1, requests("GET backend.example/api/AppSetting/aid"));
    }

    @Test
    public void failingSettingsFetchSpendsTheStoredRetryNumberBeforeTheDialog() throws Exception {
        storeSettingsAndServer();
        // Without appSetting, the backend's data.get throws, so it answers 404 and each fetch
        // fails; the stored retry number of 3 gives three settings requests before the dialog.
        backend.data.remove("appSetting");
        Robolectric.buildActivity(SplashActivity.class).setup();

        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(3, requests("GET backend.example/api/AppSetting/aid"));
    }

    @Test
    public void adServerWarmUpConnectsChecksAndLogsBeforeHome() throws Exception {
        // Stored settings allow the ad server, so splash fetches one, connects the tunnel, checks
        // the URL once and logs success with the lookup's city and org.
        storeSettingsAndServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), startedScreen(splash));
        assertEquals("Ad Paris", ApplicationHelper.getAdServerName(app));
        // 3813 is the controller's connected state, so the tunnel is still up when home opens.
        assertEquals(3813, V2rayController.getV2rayState());
        assertTrue(ConnectToServerChecker.isConnectedToAdServer);
        assertEquals(1, requests("GET backend.example/api/Check"));
        assertEquals(1, requests("POST backend.example/api/AdServerLog", "\"serverId\":\"11\"", "\"success\":true",
                "\"city\":\"Frankfurt am Main\"", "\"org\":\"Example Net\""));
    }

    @Test
    public void adServerTunnelDroppingDuringItsCheckGoesHomeAtTheTimeoutWithAFailLog() throws Exception {
        storeSettingsAndServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The listener stops the tunnel at its first connected report, so the check finds it down;
        // splash still goes home at its timeout and logs a failure.
        V2rayController.registerV2rayStatsListener((state, duration, up, down, upTotal, downTotal) -> {
            if (state == 3813) {
                V2rayController.StopV2ray(app);
            }
        });

        assertEquals(MainActivity.class.getName(), startedScreen(splash));
        assertEquals(1, requests("POST backend.example/api/AdServerLog", "\"serverId\":\"11\"", "\"success\":false"));
    }

    @Test
    public void splashAdLoadingAfterTheTimeoutWentHomeLeavesTheAppRunning() throws Exception {
        storeSettingsAndServer();
        // A splashTimeOut of 0 lets the timeout send splash home before the 500 ms ad load can
        // answer.
        setting().put("adServerAllowed", false).put("splashTimeOut", 0);
        InterstitialAd.setFillForTests(true);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        TextView percent = controller.get().findViewById(R.id.txt_percent);
        idleUntil(() -> "80%".equals(percent.getText().toString()));

        // The screen is stopped at 80% and idled past the ad's 500 ms load; home must still be the
        // started screen, so the late ad doesn't take over.
        controller.pause().stop();
        idle(600);
        assertEquals(MainActivity.class.getName(), startedScreen(controller.get()));
    }

    @Test
    public void failingAdServerCheckSpendsTheRetriesThenTakesTheNextAdServerAndGoesHomeWhenNoneIsLeft() throws Exception {
        storeSettingsAndServer();
        // The backend answers an unknown path with 404, so every check fails; the long timeout
        // keeps splash waiting while it spends three retries and then fetches the next ad server
        // in rotation.
        setting().put("url", "http://backend.example/api/Missing").put("splashTimeOut", 60);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        idleUntil(() -> "Ad Vienna".equals(ApplicationHelper.getAdServerName(app)));
        assertEquals(3, requests("GET backend.example/api/Missing"));
        // Without the ad-server list the next fetch gets 404, so no ad server is left and splash
        // goes home.
        backend.data.remove("adServers");
        assertEquals(MainActivity.class.getName(), startedScreen(splash));
    }
}
