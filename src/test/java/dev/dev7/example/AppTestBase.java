package dev.dev7.example;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import backend.StubBackend;

import com.google.android.gms.ads.InterstitialAd;

import dev.dev7.example.AdmobLoader.AdmobManager;
import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.example.Helper.ConnectToServerChecker;
import dev.dev7.example.Helper.ServerHelper;
import dev.dev7.lib.v2ray.V2rayController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets the stub backend behind the proxy setting and VPN consent given; static state of
 * the app and the stand-ins is reset after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubBackend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = new StubBackend().start();
        app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void resetStatics() {
        V2rayController.unRegisterV2rayStatsListeners();
        V2rayController.StopV2ray(app);
        ConnectToServerChecker.isConnectedToNormalServer = false;
        ConnectToServerChecker.isConnectedToAdServer = false;
        InterstitialAd.setFillForTests(false);
        AdmobManager.onStart();
        if (AdmobManager.isForeignReadyToShow()) {
            AdmobManager.showForeignInterstitial(null);
        }
        AdmobManager.onStop();
        backend.stop();
    }

    protected JSONObject setting() throws Exception {
        return backend.data.getJSONObject("appSetting");
    }

    /**
     * Stores the backend's settings the way the splash screen does, and the first server.
     */
    protected void storeSettingsAndServer() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).get()
                .handleApiResponse(new JSONObject().put("appSetting", setting()).toString());
        ServerHelper.getServerJsonFromBackend(app, "isp", "operator");
        idleUntil(() -> !ApplicationHelper.getServerConfig(app).isEmpty());
    }

    /**
     * Runs the main looper in 100 ms steps, giving network replies real time to arrive.
     */
    protected void idle(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The class of the next activity that the activity starts, once it asks for one.
     */
    protected String startedScreen(Activity activity) throws InterruptedException {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Counts the requests that the backend received starting with start and holding each part.
     */
    protected long requests(String start, String... parts) {
        return backend.requests.stream().filter(request -> request.startsWith(start)
                && Arrays.stream(parts).allMatch(request::contains)).count();
    }
}
