/*
 * Turns incoming Firebase Cloud Messaging notification payloads into a local notification with a
 * custom layout that opens MainActivity when tapped. onMessageReceived checks for a notification
 * part and passes its title and body to showNotification. showNotification builds the content with
 * getCustomDesign, registers the channel where the platform needs one, and posts the notification.
 */
package dev.dev7.example;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.belritro.org.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages without a notification part, such as data-only messages, produce nothing here.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }

    }

    //Method to get the custom Design for the display of notification.
    private RemoteViews getCustomDesign(String title, String message) {
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.message, message);
        remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_aid);
        return remoteViews;
    }

    //Method to display the notifications
    public void showNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        String channel_id = "notification_channel";
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means this pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // The vibration pattern alternates wait and vibrate times in ms: wait 1000, vibrate 1000,
        // wait 1000, vibrate 1000, wait 1000.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext(), channel_id)
                        .setSmallIcon(R.drawable.ic_aid)
                        .setAutoCancel(true)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setOnlyAlertOnce(true)
                        .setContentIntent(pendingIntent);
        // From API 16 the custom RemoteViews layout replaces the standard title and text; older
        // devices get the plain title and text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder = builder.setContent(getCustomDesign(title, message));
        else {
            builder = builder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_aid);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; calling this again with the same id does not change the
        // importance the channel already has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channel_id, "web_app", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The id is fixed at 0, so each new message replaces the notification shown before it.
        notificationManager.notify(0, builder.build());
    }
}
