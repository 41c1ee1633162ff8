/*
 * Receives Firebase Cloud Messaging events and forwards each to the CRM tool held by the plugin
 * manager. A message whose "origin" field is "helpshift" is also handed to HelpshiftUnity first.
 */
package com.calnolin.rsjavalib;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.unityproxy.HelpshiftUnity;
import com.calnolin.rsplugin.RSPluginManager;

import java.util.Map;

public class RSCustomPushFCM extends FirebaseMessagingService
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        RSPluginManager.getInstance().crmTool.onCreateFCM(getApplicationContext());
    }

    @Override
    public void onNewToken(String token)
    {
        // The manager keeps the latest token in FCMToken before the CRM tool is told about it.
        RSPluginManager.getInstance().FCMToken = token;
        super.onNewToken(token);

        RSPluginManager.getInstance().crmTool.onNewToken(token, getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> messageData = remoteMessage.getData();
        // The null check avoids calling equals on a missing key; matching messages still reach the
        // CRM tool afterwards.
        if (messageData.get("origin") != null && messageData.get("origin").equals("helpshift"))
        {
            HelpshiftUnity.handlePush(this, messageData);
        }
        
        RSPluginManager.getInstance().crmTool.onMessageReceived(remoteMessage, this);
    }

}
