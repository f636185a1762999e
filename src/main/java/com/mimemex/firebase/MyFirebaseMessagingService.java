/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification built from the
 * "title" and "message" entries of its data payload. onMessageReceived picks one of two private
 * builders by API level. On Android O and newer, a channel must exist and carries the sound,
 * vibration and light settings; older versions set sound and vibration on the notification itself.
 * Both builders attach a PendingIntent that reopens MainActivity with the same title and message
 * as extras. Both use one random int as the notification id and the request code.
 */
package com.mimemex.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mimemex.MainActivity;
import com.mimemex.R;

import java.util.Random;

/**
 * Holds no fields, so each call builds its notification from the message alone.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        // Notification channels exist only from API 26 (O), so the older path must not touch
        // NotificationChannel or the Builder constructor that takes a channel id, since neither
        // exists there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            showNotificationForOreoAndHigh(message);

        }

        else {

            showNotificationForGeneralDevices(message);

        }

    }

    @Override
    public void onNewToken(String token) {
        // Only delegates to the superclass; the new token is not stored or sent anywhere here.
        super.onNewToken(token);
    }

    private void showNotificationForOreoAndHigh(RemoteMessage message) {

        Random random = new Random();
        // Drawn from the whole int range, so each message normally posts a new notification
        // instead of replacing the previous one; the same value is reused as the PendingIntent
        // request code below.
        int notificationId = random.nextInt();
        String NOTIFICATION_CHANNEL_ID = "mimemex";


        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "notification_" + NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
        // Sound, vibration and lights are set on the channel because from O onward the channel,
        // not the notification, decides them; once the channel exists, calling
        // createNotificationChannel again with the same id does not change these settings.
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        notificationChannel.enableVibration(true);
        notificationChannel.enableLights(true);

        Bitmap largeImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class)
                .putExtra("title", message.getData().get("title"))
                .putExtra("message", message.getData().get("message"));


        String title = message.getData().get("title");
        String notificationMessage = message.getData().get("message");

        // A data payload without a "message" key gives null here; the empty string keeps
        // Html.fromHtml working on a real string and yields empty text.
        if (notificationMessage == null) {

            notificationMessage = "";

        }


        // PendingIntents whose Intents differ only in extras count as the same one, so the
        // distinct request code keeps each notification's own title and message. With a shared
        // code and FLAG_UPDATE_CURRENT, tapping an older notification would open with the newest
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        // The message may carry HTML markup; fromHtml renders it and String.valueOf drops the
        // styling, leaving plain text for the notification.
        String text = String.valueOf(Html.fromHtml(notificationMessage));
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
        bigTextStyle.setBigContentTitle(title);

        notificationBuilder.setStyle(bigTextStyle).setContentTitle(title).setContentText(text).setAutoCancel(true).setContentIntent(pendingIntent).setChannelId(NOTIFICATION_CHANNEL_ID).setLargeIcon(largeImageBitmap).setSmallIcon(R.drawable.logo);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            // The channel is registered before notify so the channel id set on the builder refers
            // to an existing channel.
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(notificationId, notificationBuilder.build());

        }

    }

    private void showNotificationForGeneralDevices(RemoteMessage message) {

        Random random = new Random();
        int notificationId = random.nextInt();

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class)
                .putExtra("title", message.getData().get("title"))
                .putExtra("message", message.getData().get("message"));


        String title = message.getData().get("title");
        String notificationMessage = message.getData().get("message");

        if (notificationMessage == null) {

            notificationMessage = "";

        }

        Bitmap largeImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        String text = String.valueOf(Html.fromHtml(notificationMessage));

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Builder without a channel id, the only form available before O.
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(notificationBuilder);
        bigTextStyle.bigText(text);
        bigTextStyle.setBigContentTitle(title);

        // Sound and default vibration go on the notification itself here, since there is no
        // channel to carry them.
        notificationBuilder.setStyle(bigTextStyle)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setLargeIcon(largeImageBitmap)
                .setSmallIcon(R.drawable.logo);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {

            notificationManager.notify(notificationId, notificationBuilder.build());

        }

    }

}
