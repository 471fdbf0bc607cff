/*
 * Drives the home screen through Robolectric against the stub backend. It covers connect and
 * disconnect taps, failing checks with retries and server switching, VPN consent, the preloaded
 * foreign ad, the update and rate dialogs, the ISP lookup and the away timeout. Most tests start
 * from home, which stores the settings and first server before setup. They then tap connection and
 * wait for the started screen, the status text, the tunnel state or a count of backend requests. A
 * test edits setting() before home to change what gets stored.
 */
package dev.dev7.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkDispatcher;
import com.belritro.org.R;
import com.google.android.gms.ads.InterstitialAd;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.lib.v2ray.V2rayController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Settings are stored before setup so the screen sees them while it is created; the first
     * test's country text depends on this.
     */
    private MainActivity home() throws Exception {
        storeSettingsAndServer();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Fails unless ConnectedActivity is started within idleUntil's bounded wait.
     */
    private void connect(MainActivity home) throws InterruptedException {
        home.connection.performClick();
        assertEquals(ConnectedActivity.class.getName(), startedScreen(home));
    }

    /**
     * Runs the looper briefly after the click so the button's work has finished before the next
     * assertion.
     */
    private void click(int button) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    @Test
    public void connectChecksLogsAndOpensTheConnectedScreen() throws Exception {
        MainActivity home = home();
        assertEquals("Germany  Frankfurt 1", home.txt_country.getText().toString());

        home.connection.performClick();
        assertEquals("CONNECTING...", home.status.getText().toString());
        assertEquals(ConnectedActivity.class.getName(), startedScreen(home));

        assertEquals("CONNECTED", home.status.getText().toString());
        assertEquals(app.getColor(R.color.colorGreen), home.status.getCurrentTextColor());
        // One check request and one success log carrying the stored server's id "1" show that a
        // single attempt was made.
        assertEquals(1, requests("GET backend.example/api/Check"));
        assertEquals(1, requests("POST backend.example/api/ServerLog", "\"serverId\":\"1\"", "\"success\":true"));
    }

    @Test
    public void failingCheckSpendsTheRetriesThenLogsTakesTheNextServerAndConnectsAgain() throws Exception {
        // Points the check at a route the stub does not serve, so every attempt fails.
        setting().put("url", "http://backend.example/api/Missing");
        MainActivity home = home();
        home.connection.performClick();

        idleUntil(() -> requests("POST backend.example/api/ServerLog") == 1);
        // The fail log is posted once, after three check requests, and carries the looked-up ISP
        // and location.
        assertEquals(3, requests("GET backend.example/api/Missing"));
        assertEquals(1, requests("POST backend.example/api/ServerLog", "\"success\":false", "\"isp\":\"Example Net\"",
                "\"country\":\"Hesse,Frankfurt am Main\"", "\"city\":\"Frankfurt am Main\""));
        idleUntil(() -> home.txt_country.getText().toString().equals("Netherlands  Amsterdam 1"));
        // After the failure the screen asks for another server using the looked-up ISP and shows
        // it.
        assertEquals(1, requests("GET backend.example/api/Server?isp=Example_Net"));
        // 4329 is the state the cancel and disconnect tests expect after stopping; here the tunnel
        // must not end in it.
        assertNotEquals(4329, V2rayController.getV2rayState());
        // Volley starts four network dispatchers per queue, so more than four threads would mean
        // the retries and lookups built extra queues instead of sharing one.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void connectAdLoadingAfterItsTimeoutOpenedTheConnectedScreenLeavesTheTunnelUp() throws Exception {
        // With a zero timeout and ads filled, the timeout opens the connected screen and the ad
        // can still arrive later.
        setting().put("splashTimeOut", 0);
        InterstitialAd.setFillForTests(true);
        storeSettingsAndServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        connect(controller.get());

        controller.pause().stop();
        // Stopping the screen and letting the late callbacks run must leave state 3813, the state
        // the disconnect test sees after declining.
        idle(600);
        assertEquals(3813, V2rayController.getV2rayState());
    }

    @Test
    public void cancelWhileConnectingStopsWithoutRetrying() throws Exception {
        MainActivity home = home();
        home.connection.performClick();
        // A second tap while connecting cancels the attempt.
        home.connection.performClick();

        assertEquals("DISCONNECTED", home.status.getText().toString());
        assertEquals("you are disconnected,tap to connect", home.txt_server.getText().toString());
        // Three seconds of looper time would give any retry time to run; the state must still be
        // 4329.
        idle(3000);
        assertEquals(4329, V2rayController.getV2rayState());
    }

    @Test
    public void disconnectAsksFirstThenStopsAfterTheAdFlowAndOpensTheDisconnectedScreen() throws Exception {
        MainActivity home = home();
        connect(home);

        // The first tap only asks; declining leaves the tunnel in state 3813.
        home.connection.performClick();
        assertEquals(app.getString(R.string.connection_close_confirm), message(ShadowDialog.getLatestDialog()));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3813, V2rayController.getV2rayState());

        home.connection.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DisConnectActivity.class.getName(), startedScreen(home));
        assertEquals(4329, V2rayController.getV2rayState());
        assertEquals("DISCONNECTED", home.status.getText().toString());
    }

    @Test
    public void disconnectWithoutAnAdUnitStopsAtOnce() throws Exception {
        // With no after-disconnect unit, the positive click leads to state 4329 within the click's
        // short idle.
        setting().put("interAD", "");
        MainActivity home = home();
        connect(home);

        home.connection.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4329, V2rayController.getV2rayState());
    }

    @Test
    public void tapOnTheAdServerTunnelSwapsItForANormalConnect() throws Exception {
        storeSettingsAndServer();
        // Sets up a running ad-server tunnel before the screen exists.
        ConnectToServerChecker.isConnectedToAdServer = true;
        V2rayController.StartV2ray(app, "vless://ad@fr1.backend.example:443", null);
        idle(600);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.connection.performClick();
        // The tap clears the ad-server flag at once, and a normal connect follows.
        assertFalse(ConnectToServerChecker.isConnectedToAdServer);
        idleUntil(() -> "CONNECTED".equals(home.status.getText().toString()));
    }

    @Test
    public void firstTapAsksForVpnConsentAndOnlyAGrantConnects() throws Exception {
        // A non-null prepare result makes the tap ask for consent; it is cleared before the grant
        // so the connect can go ahead.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity home = home();

        home.connection.performClick();
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertEquals(4329, V2rayController.getV2rayState());

        home.connection.performClick();
        consent = shadowOf(home).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("Permission  granted.", ShadowToast.getTextOfLatestToast());
        // After the grant the state is 4309, the same state the foreign-ad test reaches on its
        // second tap.
        assertEquals(4309, V2rayController.getV2rayState());
    }

    @Test
    public void foreignAdPreloadedAfterAConnectIsShownByTheNextTapInsteadOfConnecting() throws Exception {
        InterstitialAd.setFillForTests(true);
        MainActivity home = home();
        connect(home);
        idle(600);
        // Stops the tunnel outside the screen so the next tap is a connect tap.
        V2rayController.StopV2ray(app);

        home.connection.performClick();
        // The first tap shows the preloaded ad and leaves the state at 4329; only the second tap
        // moves it to 4309.
        assertEquals(4329, V2rayController.getV2rayState());
        home.connection.performClick();
        assertEquals(4309, V2rayController.getV2rayState());
    }

    @Test
    public void forcedUpdateDialogCannotBeDismissedAndOpensTheStore() throws Exception {
        // The dialog appears only because 21 is above BuildConfig.VERSION_CODE; updateForce makes
        // it impossible to dismiss.
        setting().put("storeVersion", "21").put("updateForce", true);
        MainActivity home = home();

        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertFalse(shadowOf(update).isCancelable());
        // A forced update gets no negative button.
        assertFalse(update.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belritro.org", store.getDataString());
    }

    @Test
    public void optionalUpdateShowsOnEveryThirdRunAndRateOnEveryFifth() throws Exception {
        setting().put("storeVersion", "21");
        storeSettingsAndServer();
        List<String> runs = new ArrayList<>();
        for (int run = 1; run <= 5; run++) {
            // Reset so that each run counts only its own dialogs.
            ShadowDialog.reset();
            Robolectric.buildActivity(MainActivity.class).setup();
            List<String> shown = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Anything other than the update text counts as the rate dialog.
                shown.add(message(dialog).startsWith("A new version") ? "update" : "rate");
            }
            runs.add(String.join("+", shown));
        }
        // Matches run counts 1 to 5: update when count % 3 == 1 (runs 1 and 4) and rate when count
        // % 5 == 0 (run 5).
        assertEquals(List.of("update", "", "", "update", "rate"), runs);
    }

    @Test
    public void networkLookupSetsTheIranianFlagFromTheCountryCode() throws Exception {
        // The stub's lookup for the local address answers with country code IR.
        backend.data.getJSONObject("ipLookup").getJSONObject("127.0.0.1").put("countryCode", "IR");
        home();
        idleUntil(() -> ApplicationHelper.getIsIranian(app));
    }

    @Test
    public void homeFinishesAfterSixtySecondsAwayAndStopsTheAdServerTunnel() throws Exception {
        ConnectToServerChecker.isConnectedToAdServer = true;
        V2rayController.StartV2ray(app, "vless://ad@fr1.backend.example:443", null);
        idle(600);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.pause().stop();
        // At 59 seconds the stopped screen is still open; 2 more seconds pass the 60-second mark,
        // and it finishes and stops the ad-server tunnel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(controller.get().isFinishing());
        assertEquals(4329, V2rayController.getV2rayState());
    }
}
