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

    private Notification receive(RemoteMessage.Builder message) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void dataMessageBecomesNotificationOpeningMainActivity() {
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.mimemex"), 0);
        assertEquals(MyFirebaseMessagingService.class.getName(), services.get(0).serviceInfo.name);

        Notification notification = receive(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("title", "Quiz is live").addData("message", "<b>Join</b> now"));
        assertEquals("mimemex", notification.getChannelId());
        assertEquals("Quiz is live", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Join now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Quiz is live", intent.getStringExtra("title"));
        assertEquals("<b>Join</b> now", intent.getStringExtra("message"));
    }

    @Test
    public void eachMessageKeepsItsOwnNotificationAndIntent() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("title", "Quiz " + i).build());
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            titles.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("title"));
        }
        assertEquals(40, titles.size());
    }

    @Test
    public void messageWithoutTextStillPosts() {
        Notification notification = receive(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("title", "Hello"));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("message"));
    }
}
