// Stand-in for Helpshift's Unity proxy: shows a Helpshift push as one notification.
package com.helpshift.unityproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.Map;

public class HelpshiftUnity
{
    public static void handlePush(Context context, Map<String, String> data)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26)
        {
            manager.createNotificationChannel(new NotificationChannel("helpshift", "Support", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "helpshift");
        }
        builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(data.get("title")).setContentText(data.get("message"));
        manager.notify("helpshift", data.hashCode(), builder.build());
    }
}
