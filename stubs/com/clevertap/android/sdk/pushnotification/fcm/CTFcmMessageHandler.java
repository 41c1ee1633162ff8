// Stand-in for CleverTap's FCM message handler: shows a push as one notification.
package com.clevertap.android.sdk.pushnotification.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CTFcmMessageHandler
{
    /**
     * Returns true for every message, whether or not CleverTap sent it; CleverTap's handler
     * returns false for a push that is not its own.
     */
    public boolean createNotification(Context context, RemoteMessage message)
    {
        Map<String, String> data = message.getData();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26)
        {
            manager.createNotificationChannel(new NotificationChannel("clevertap", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "clevertap");
        }
        builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(data.get("title")).setContentText(data.get("message"));
        manager.notify("clevertap", data.hashCode(), builder.build());
        return true;
    }
}
