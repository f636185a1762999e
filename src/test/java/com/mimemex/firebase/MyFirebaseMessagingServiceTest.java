/*
 * Checks that incoming push data messages become notifications. receiveAll builds one messaging
 * service, hands it every message in order through onMessageReceived, and returns all
 * notifications the notification manager then holds; receive expects exactly one. The tests cover
 * the manifest registration, the channel, the title, the text with markup rendered, the icon and
 * the intent each notification opens.
 */
package com.mimemex.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.mimemex.MainActivity;
import com.mimemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** Hands the messages to one service, as Firebase does; the notifications then showing. */
    private static List<Notification> receiveAll(RemoteMessage... messages) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        for (RemoteMessage message : messages) service.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private Notification receive(RemoteMessage.Builder message) {
        List<Notification> posted = receiveAll(message.build());
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void dataMessageBecomesNotificationOpeningMainActivity() {
        // Queries the package for services that handle the Firebase messaging action, which shows
        // that this service is declared to receive messages.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.mimemex"), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        Notification notification = receive(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("title", "Quiz is live").addData("message", "<b>Join</b> now"));
        assertEquals("mimemex", notification.getChannelId());
        assertEquals("Quiz is live", notification.extras.getString(Notification.EXTRA_TITLE));
        // The shown text has the markup rendered away, while the intent keeps the raw message with
        // its tags.
        assertEquals("Join now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Quiz is live", intent.getStringExtra("title"));
        assertEquals("<b>Join</b> now", intent.getStringExtra("message"));
    }

    /**
     * Forty messages through one service must leave forty notifications whose intents carry forty
     * distinct titles. If notifications or their intents replaced one another, fewer distinct
     * titles would remain.
     */
    @Test
    public void eachMessageKeepsItsOwnNotificationAndIntent() {
        RemoteMessage[] messages = new RemoteMessage[40];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = new RemoteMessage.Builder("x@gcm.googleapis.com").addData("title", "Quiz " + i).build();
        }
        Set<String> titles = new HashSet<>();
        for (Notification n : receiveAll(messages)) {
            titles.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("title"));
        }
        assertEquals(40, titles.size());
    }

    /**
     * Without a message key, the notification text is empty rather than absent, and the intent
     * carries no message extra.
     */
    @Test
    public void messageWithoutTextStillPosts() {
        Notification notification = receive(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("title", "Hello"));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));
    }
}
