/*
 * Tests the push service in the app. A new token is stored in the manager's device details and
 * handed on to CleverTap. Each incoming message becomes a notification, and a message from
 * Helpshift also gets a second notification on its own channel.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.calnolin.rsjavalib.RSCustomPushFCM;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RSCustomPushFCMTest extends UnityTestCase
{
    @Test
    public void newTokenIsKeptAndRegisteredWithCleverTap()
    {
        // Robolectric builds and creates the service directly, so these callbacks run with no real
        // Firebase connection.
        RSCustomPushFCM service = Robolectric.buildService(RSCustomPushFCM.class).create().get();
        service.onNewToken("token-1");
        assertEquals("token-1", manager().FetchDeviceDetails("FCMToken"));
        assertEquals("token-1", manager().crmTool.clevertap.clevertapDefaultInstance.fcmToken);
    }

    @Test
    public void helpshiftPushesAlsoGoToHelpshift()
    {
        RSCustomPushFCM service = Robolectric.buildService(RSCustomPushFCM.class).create().get();
        // A message with no origin yields a single notification on the clevertap channel.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Bonus", "message", "Spin now")));
        // With origin set to helpshift, the same message is posted twice, once on each channel.
        service.onMessageReceived(new RemoteMessage(Map.of("origin", "helpshift", "title", "Support", "message", "Reply")));

        List<String> titles = new ArrayList<>();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
        {
            titles.add(notification.getChannelId() + " " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
        // Notifications come back in no fixed order, so they are sorted as "channel title" strings
        // before comparing.
        titles.sort(null);
        assertEquals(Arrays.asList("clevertap Bonus", "clevertap Support", "helpshift Support"), titles);
    }
}
