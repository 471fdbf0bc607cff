/*
 * Exercises the connected and disconnected activities and the share buttons under Robolectric,
 * against backend data the base class provides, advancing the main looper by hand so delayed work
 * runs only when the test allows it. Small helpers read a TextView's text, simulate leaving a
 * screen and returning, and unwrap the chooser that a share button starts.
 */
package dev.dev7.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belritro.org.R;

import dev.dev7.example.Helper.ApplicationHelper;
import dev.dev7.lib.v2ray.V2rayController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Connected and Disconnected screens, and the share buttons of all screens.
 */
public class ScreensTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The user leaves the screen and comes back 10 s later; 20 s on, the screen is still open.
     */
    private static void returnWithinTwentySecondsOfAStop(ActivityController<? extends Activity> controller) {
        // Stop, 10 s away, resume, then 20 s more: 30 s pass after the stop in total, so a close
        // timer started at the stop would have fired had resuming not cancelled it.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(controller.get().isFinishing());
    }

    private static String sharedText(Activity activity) {
        // getNextStartedActivity consumes the recorded start, so each share click must be followed
        // by exactly one call to this helper.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent under EXTRA_INTENT, and that intent's EXTRA_TEXT
        // holds the shared string.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void connectedScreenShowsLookupAndSpeedsThenExitAndClosesAfterItStops() throws Exception {
        // Starting the tunnel first and passing 600 to idle, past the controller's 500 ms connect
        // delay, leaves it in state 3813 (connected) before the screen is built.
        V2rayController.StartV2ray(app, "vless://one@de1.backend.example:443", null);
        idle(600);
        ActivityController<ConnectedActivity> controller = Robolectric.buildActivity(ConnectedActivity.class).setup();
        ConnectedActivity screen = controller.get();
        // The exit button starts hidden; the 2000 passed to idle below is what lets it appear.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.img_exit).getVisibility());

        idleUntil(() -> text(screen, R.id.txt_ip).equals("ip : 127.0.0.1"));
        assertEquals("Location : Hesse,Frankfurt am Main", text(screen, R.id.txt_location));
        idle(2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_exit).getVisibility());
        // The speed reads zero because the controller reports "0 B/s" on every tick.
        assertEquals("0 B/s", text(screen, R.id.recive_speed));

        returnWithinTwentySecondsOfAStop(controller);
        // After a quick return kept it open, a plain stop followed by a full 20 s wait does finish
        // the screen.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disconnectedScreenShowsNotConnectedAndTheLookupAndSetsTheIranianFlagThenExits() throws Exception {
        // Editing the shared backend data before the screen is built makes the lookup for the
        // local caller report country code IR.
        backend.data.getJSONObject("ipLookup").getJSONObject("127.0.0.1").put("countryCode", "IR");
        ActivityController<DisConnectActivity> controller = Robolectric.buildActivity(DisConnectActivity.class).setup();
        DisConnectActivity screen = controller.get();
        assertEquals("You Are Not Connected", text(screen, R.id.txt_connect));
        assertEquals(app.getColor(R.color.colorRed), ((TextView) screen.findViewById(R.id.txt_connect)).getCurrentTextColor());

        // The screen stores the lookup's country as the Iranian flag read through
        // ApplicationHelper, so the test polls that flag until it is set.
        idleUntil(() -> ApplicationHelper.getIsIranian(app));
        assertEquals("ip : 127.0.0.1", text(screen, R.id.txt_ip));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_exit).getVisibility());
        returnWithinTwentySecondsOfAStop(controller);
        screen.findViewById(R.id.img_exit).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void shareButtonsShareTheStoreLinkOrTheStoredShareText() throws Exception {
        // The direct-link text comes from the stored settings, so they are stored before any
        // screen is built.
        storeSettingsAndServer();
        String storeLink = "https://play.google.com/store/apps/details?id=com.belritro.org";
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.img_share).performClick();
        assertEquals(storeLink, sharedText(home));

        // Both screens carry the same pair of buttons: the store button shares the same link as
        // home, and the direct-link button shares the settings' shareUi text.
        for (Class<? extends Activity> type : java.util.List.of(ConnectedActivity.class, DisConnectActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            screen.findViewById(R.id.img_playStore).performClick();
            assertEquals(storeLink, sharedText(screen));
            screen.findViewById(R.id.img_directLink).performClick();
            assertEquals(setting().getString("shareUi"), sharedText(screen));
        }
    }
}
