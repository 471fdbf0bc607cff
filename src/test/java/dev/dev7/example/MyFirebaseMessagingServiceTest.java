/*
 * Drives the messaging service's onMessageReceived directly with two hand-built RemoteMessage
 * bundles, one data-only and one with notification fields, and checks what the notification
 * manager's shadow recorded after each.
 */
package dev.dev7.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritro.org.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends AppTestBase {

    @Test
    public void notificationMessageShowsTheCustomLayoutAndOpensHomeButDataOnlyShowsNothing() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Bundle data = new Bundle();
        data.putString("server", "new");
        // A bundle with only a data key and none of the gcm.n.* notification keys must post
        // nothing, as the assertion right after checks.
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        Bundle message = new Bundle();
        // The gcm.n.* keys are the notification fields that RemoteMessage exposes through
        // getNotification, so this bundle carries a title and a body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New servers");
        message.putString("gcm.n.body", "Faster servers are ready");
        service.onMessageReceived(new RemoteMessage(message));

        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, which also confirms that the earlier data-only
        // message added none.
        assertEquals(1, notifications.size());
        // The custom RemoteViews are inflated into a throwaway parent so their title and message
        // views can be read back as text.
        View shown = notifications.get(0).contentView.apply(app, new LinearLayout(app));
        assertEquals("New servers", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Faster servers are ready", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        // The content intent's saved intent must target the home activity, so tapping the
        // notification opens it.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notifications.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
