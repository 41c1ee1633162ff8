/*
 * Forwards application, activity and Firebase messaging events to a CleverTapManager created
 * through RSPluginManager.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Context;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.google.firebase.messaging.RemoteMessage;

public class CRMTool {
    CleverTapManager clevertap;

    public void onNewToken(String token, Context context) {
        clevertap.RegisterPushToken(token);
    }

    public void onMessageReceived(RemoteMessage message, Context context) {
        CleverTapManager.onMessageReceived(message,context);
    }

    public void onInitialiseApplication(Application application) {
        // This must run before onNewToken, onCreateActivity and onDestroyActivity, which use the
        // manager it stores; onMessageReceived is static and does not need it.
        clevertap = (CleverTapManager) RSPluginManager.getInstance().CreateAndInitialize(CleverTapManager.class,application);
    }

    public void onCreateApplication(Application application) {
        ActivityLifecycleCallback.register(application);
    }

    public void onCreateFCM(Context context){

    }

    public void onCreateActivity(Context context) {
        clevertap.onCreate();
    }

    public void onDestroyActivity() {
        clevertap.onDestroy();
    }
}
