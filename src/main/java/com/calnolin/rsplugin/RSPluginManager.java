/*
 * Holds one shared registry of plugins, keyed by class name and created by reflection, and
 * forwards lifecycle callbacks, messages and data requests from the Unity side to them by name. It
 * also answers device queries directly: advertising ID, signing-key hash, memory, OS, root status
 * and the stored FCM token. Activity and application lifecycle calls go to a single CRMTool, and
 * onCreateActivity also creates the generic plugin.
 */
package com.calnolin.rsplugin;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RSPluginManager
{

    // Instance
    static RSPluginManager instance;
    public RSPlugin genericPlugin;
    public String FCMToken = "";
    public CRMTool crmTool = new CRMTool();
    
    /**
     * Creates the shared manager on first call and returns the same object on every later call.
     */
    public static RSPluginManager getInstance(){
        if (instance == null){
            instance = new RSPluginManager();
        }

        return instance;
    }

    // Plugins
    private Map<String, RSPlugin> plugins = new HashMap<>();

    // create a plugin with just the name, useful for native plugin creation
    public void CreateNativePlugin(String pluginName){
        CreatePlugin(pluginName);
    }

    public RSPlugin CreatePlugin(String pluginName)
    {
        // A repeat request for an existing name returns the registered plugin without creating or
        // initialising it again.
        if (plugins.containsKey(pluginName)){
            return plugins.get(pluginName);
        }

        try {
            // The plugin name must be a fully qualified class name with a public no-argument
            // constructor. Any reflection failure is printed and the method returns null.
            Class myClass = Class.forName(pluginName);
            RSPlugin myPlugin = (RSPlugin) myClass.newInstance();
            myPlugin.pluginName = pluginName;

            // add the plugin
            plugins.put(pluginName, myPlugin);
            // The plugin is registered before init runs, so during init it can already be found
            // through GetPlugin and receives forwarded calls.
            myPlugin.init();
            return myPlugin;

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    };

    public RSPlugin CreateAndInitialize(Class pluginClass, Application app){
        // The registry key is the class's fully qualified name, so later lookups by that string
        // find this plugin.
        RSPlugin plugin = CreatePlugin(pluginClass.getName());
        plugin.InitializeWithApplication(app);
        return plugin;
    }

    public void DestroyNativePlugin(String pluginName)
    {
        // The plugin is removed before Destroy is called, so Destroy no longer sees it among the
        // registered plugins.
        if (plugins.containsKey(pluginName)){
            RSPlugin pluginToDestroy = plugins.get(pluginName);
            plugins.remove(pluginName);
            pluginToDestroy.Destroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // forward the callback
        Set<String> keys = plugins.keySet();
        // Every registered plugin gets the result. They are visited in HashMap order, which is
        // unspecified, and each plugin has to check whether the request code is its own.
        for (String key : keys){
            RSPlugin p = plugins.get(key);
            p.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void OnStop(){
        Set<String> keys = plugins.keySet();
        for (String key : keys){
            RSPlugin p = plugins.get(key);
            p.OnStop();
        }
    };

    public void SendMessageToNative(String pluginName, String messageName, String messageData)
    {
        // A message for a name that is not registered is dropped silently.
        if (plugins.containsKey(pluginName)){
            RSPlugin pluginToMessage = plugins.get(pluginName);
            pluginToMessage.InvokeNativeMethod(messageName, messageData);
        }
    }

    public String GetAdvertiserId() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
            String adId = adInfo.getId();
            return adId;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        // Any Play services or I/O failure gives an empty string rather than an exception.
        return "";
    }


    public boolean GetAdvertiserIdEnabled() {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity);
            boolean isLATEnabled = adInfo.isLimitAdTrackingEnabled();
            // Returns true when limit-ad-tracking is off. A failed lookup gives false, meaning
            // tracking is not allowed.
            return !isLATEnabled;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String GetAndroidHashKey() {
        String key_hash = "";
        try {
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(
                    UnityPlayer.currentActivity.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Each signature overwrites key_hash, so only the last signature's SHA-256 hash,
            // Base64 without line breaks, is returned. On any exception the method returns the
            // empty string, or the hash computed before the failure.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                key_hash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {}
        return key_hash;
    }

    public void ShowNativeRatingPopup(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        UnityPlayer.currentActivity.startActivity(intent);
    };

    // fetch data from a RSPlugin
    public String FetchDataFromNative(String pluginName, String key, String data)
    {
        // An unknown plugin name gives an empty string, the same as a plugin that returns no data.
        if (plugins.containsKey(pluginName)){
            RSPlugin pluginToFetchData = plugins.get(pluginName);
            String fetchedData = pluginToFetchData.FetchDataFromNative(key, data);
            return fetchedData;
        }

        return "";
    }

    // Get plugin
    public RSPlugin GetPlugin(String pluginName){
        if (plugins.containsKey(pluginName))
            return plugins.get(pluginName);
        return null;
    }

    public String FetchDeviceDetails(String key)
    {
        // The key must not be null, because key.equals would throw. Any key that matches no branch
        // gives an empty string.
        if (key.equals("GetDeviceModel")){
            return android.os.Build.MODEL;

        }else if (key.equals("GetDeviceOS")){
            // For example, SDK level 33 gives "Android33", with no space between the two parts.
            return "Android" + android.os.Build.VERSION.SDK_INT;
        }
        else if (key.equals("GetTotalMemory")){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // Bytes are divided by 1048576 (1024 × 1024) to give whole MiB. For example,
            // 4294967296 bytes becomes "4096", and the remainder is discarded.
            return Long.toString(mi.totalMem / 1048576);
        }
        else if (key.equals("GetFreeMemory")){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            return Long.toString(mi.availMem / 1048576);
        }
        else if (key.equals("GetIsRooted")){
            // The three local checks run first, in short-circuit order. The Crashlytics check runs
            // only when all three find nothing.
            if (hasTestKeysTag() || hasSuBinary() || whichFindsSu()){
                return "true";
            } else if (CommonUtils.isRooted()){
                return "true";
            } else {
                return "false";
            }
        }
        else if (key.equals("FCMToken")){
           return FCMToken;
        }

        return "";
    }

    private static boolean hasTestKeysTag() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            // Finding any single listed path is enough to return true.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean whichFindsSu() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line from which means su was found on the PATH. An empty output, or any
            // error including a missing which binary, gives false.
            if (in.readLine() != null) return true;
            return false;
        } catch (Throwable t) {
            return false;
        } finally {
            // The child process is destroyed whether the check succeeds or throws.
            if (process != null) process.destroy();
        }
    }

    public void onCreateActivity(Context context)
    {
        crmTool.onCreateActivity(context);
        // Because CreatePlugin reuses an existing entry, later activity creations get the same
        // generic plugin instance back.
        genericPlugin = CreatePlugin("com.calnolin.rsplugin.RSGenericPlugin");

    };

    public void onDestroyActivity()
    {
        crmTool.onDestroyActivity();
    };

    public void onCreateApplication(Application app){
        crmTool.onCreateApplication(app);
    }

    public void onInitialiseApplication(Application app){
        crmTool.onInitialiseApplication(app);
    }

}
