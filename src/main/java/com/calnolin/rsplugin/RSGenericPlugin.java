/*
 * Bridges a Unity game to Android device features by dispatching string-named requests to handlers
 * for notification permission, biometric availability and prompts, app-presence checks and
 * launcher icon switching. Requests come in through InvokeNativeMethod, which answers later
 * through InvokeNativeCallback, or through FetchDataFromNative, which returns a string at once
 * from fields cached earlier. init fills the user-agent field on the UI thread, and
 * FetchBiometricStatus sets biometricStatus. InvokeNativeMethod stores the chosen icon name, which
 * OnStop later applies. Status replies carry "true" or "false" as strings rather than JSON
 * booleans.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BiometricManager.Authenticators so that BIOMETRIC_STRONG, BIOMETRIC_WEAK and
 * DEVICE_CREDENTIAL can be used unqualified. These are bit flags, and ORing them asks for either a
 * biometric or the device lock credential.
 */
public class RSGenericPlugin extends RSPlugin implements BiometricManager.Authenticators{
    /**
     * Request names are matched with equals against the name the Unity side passes, so the Unity
     * side must send these string values exactly, case included.
     */
    String kRSS_Native_GP_FetchPushPermissionStatus = "kGP_FetchPushPermissionStatus";
    String kRSS_Native_GP_FetchUserAgent = "kGP_FetchUserAgent";
    String kRSS_Native_GP_FetchBiometricStatus = "kGP_FetchBiometricStatus";
    String kRSS_Native_GP_FetchBiometricStatusValue = "kGP_FetchBiometricStatusValue";
    String kRSS_Native_GP_SetUpBiometricInDevice = "kGP_SetUpBiometricInDevice";
    String kRSS_Native_GP_SetUpBiometricInGame = "kGP_SetUpBiometricInGame";
    String kRSS_Native_GP_FetchBiometricType = "kGP_FetchBiometricType";
    String kRSS_Native_GP_AuthenticateUsingBiometrics = "kGP_AuthenticateUsingBiometrics";
    String kRSS_Native_GP_FetchGooglePlayGamesToken = "kGP_FetchGooglePlayGamesToken";
    String kRSS_Native_GP_IsAppInstalled = "kGP_IsAppInstalled";
    String kRSS_Native_GP_SetCustomAppicon = "kGP_SetCustomAppicon";
    String kRSS_Native_GP_IsAndroidPCGames = "kGP_IsAndroidPCGames";

    /**
     * SetUpBiometricInGame and AuthenticateUsingBiometrics replace these fields on every call, so
     * they only ever hold the most recent prompt.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * FetchDataFromNative reads this field without waiting. It keeps its initial empty value until
     * the UI-thread task posted by init has run.
     */
    String UserAgent = "";
    /**
     * Only FetchBiometricStatus assigns this field. Result codes that it ignores leave the
     * previous value in place.
     */
    boolean biometricStatus = false;
    /**
     * FetchBiometricType returns this value under the key "type". This class never reassigns it.
     */
    String biometricType = "None";
    String googlePlayGamesToken = "";
    /**
     * Reported as "true" or "false" for kGP_IsAndroidPCGames. This class never reassigns it.
     */
    boolean pcGames = false;
    /**
     * Holds the icon choice sent by the Unity side. Empty means no change requested, "default"
     * restores the fixed main activity, and any other value is appended to the package name as a
     * component name when OnStop runs.
     */
    String CustomAppicon = "";

    @Override
    public void init() {
        // Get the user agent asynchronously on the UI thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // A WebView has to be created on the UI thread, which is why this runs inside
                // runOnUiThread. It exists only to read the default user-agent string and is
                // destroyed right after.
                WebView fakeWebView = new WebView(UnityPlayer.currentActivity);
                UserAgent = fakeWebView.getSettings().getUserAgentString();
                fakeWebView.destroy();
            }
        });




    }

    @Override
    public void Destroy() {

    }

    @Override
    public void InvokeNativeMethod(String methodName, String data) {
        // Dispatches on exact, case-sensitive names, and an unknown name does nothing. A JSON
        // failure on the IsAppInstalled payload is printed and swallowed, so in that case no
        // callback is sent.
        try {
            if (methodName.equals(kRSS_Native_GP_FetchPushPermissionStatus)) {
                FetchPushPermissionStatus();
            } else if(methodName.equals(kRSS_Native_GP_FetchBiometricStatus)){
                FetchBiometricStatus();
            }else if(methodName.equals(kRSS_Native_GP_SetUpBiometricInDevice)){
                SetUpBiometricInDevice();
            }else if(methodName.equals(kRSS_Native_GP_SetUpBiometricInGame)){
                SetUpBiometricInGame();
            }else if(methodName.equals(kRSS_Native_GP_AuthenticateUsingBiometrics)){
                AuthenticateUsingBiometrics();
            }else if(methodName.equals(kRSS_Native_GP_IsAppInstalled)){
                // data must be a JSON object with a string "UrlScheme", such as
                // {"UrlScheme":"..."}. A malformed payload or a missing key throws JSONException,
                // which the catch below handles.
                JSONObject urlscheme = new JSONObject(data);
                CheckIsAppInstalled(urlscheme.getString("UrlScheme"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The raw data string is stored without parsing. Nothing changes on the device until
        // OnStop calls UpdateAppIcon, and a later call overwrites the earlier name.
        if(methodName.equals(kRSS_Native_GP_SetCustomAppicon)){
            CustomAppicon = data;
        }


    }
    @Override
    public String FetchDataFromNative(String message, String data) {
        // Answers from cached fields without querying the device, so the biometric values reflect
        // the last FetchBiometricStatus call. Unknown messages return an empty string.
        if (message.equals(kRSS_Native_GP_FetchUserAgent)) {
            return UserAgent;
        }else if(message.equals(kRSS_Native_GP_IsAndroidPCGames)){
            return pcGames ? "true" : "false";
        }else if(message.equals(kRSS_Native_GP_FetchBiometricStatusValue)){
            // The status is written as a string to match the asynchronous callbacks, giving
            // {"status":"true"} or {"status":"false"}.
            JSONObject retObject = new JSONObject();
            try {
                retObject.put("status",biometricStatus?"true":"false");
            } catch (JSONException e) {
            }
            return retObject.toString();
        }else if(message.equals(kRSS_Native_GP_FetchBiometricType)){
            JSONObject retObject = new JSONObject();
            try {
                retObject.put("type",biometricType);
            } catch (JSONException e) {
            }
            return retObject.toString();
        }
        return "";
    }

    @Override
    public void OnStop() {
        // Applies the pending icon choice each time the host calls OnStop. While CustomAppicon is
        // still empty, UpdateAppIcon changes nothing.
        UpdateAppIcon();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    public void FetchPushPermissionStatus(){

        // Both branches send a callback under kGP_FetchPushPermissionStatus and differ only in the
        // status string.
        boolean isEnabled = areNotificationsEnabled();
        if(isEnabled){
            JSONObject retObject = new JSONObject();
            try {
                retObject.put("status","true");
            } catch (JSONException e) {
            }
            InvokeNativeCallback(kRSS_Native_GP_FetchPushPermissionStatus, retObject);
        }else{
            JSONObject retObject = new JSONObject();
            try {
                retObject.put("status","false");
            } catch (JSONException e) {
            }
            InvokeNativeCallback(kRSS_Native_GP_FetchPushPermissionStatus, retObject);
        }
    }
    /**
     * On API 26 and later, the answer is true only if the app-level switch is on and no channel
     * has IMPORTANCE_NONE. A single blocked channel makes the answer false, while an app with no
     * channels passes the loop and gets true. Older versions have no channels, so only the
     * app-level switch is checked, through NotificationManagerCompat.
     */
    public boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity currentActivity = UnityPlayer.currentActivity;
            NotificationManager notificationManager = (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;

        } else {
            return NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext()).areNotificationsEnabled();
        }
    }

    public void FetchBiometricStatus(){
        Log.d("[GenericPlugin]","FetchBiometricStatus");
        BiometricManager biometricManager = BiometricManager.from(UnityPlayer.currentContext);
        // The ORed flags ask whether a strong biometric or the device PIN, pattern or password can
        // be used. Success therefore means at least one of the two is available.
        int canAuthenticateCode = biometricManager.canAuthenticate(BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
        // Only SUCCESS, NO_HARDWARE, NONE_ENROLLED and HW_UNAVAILABLE send a callback and update
        // biometricStatus. UNKNOWN, UNSUPPORTED, SECURITY_UPDATE_REQUIRED and any other code send
        // nothing and leave the cached status as it was.
        switch (canAuthenticateCode) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                // App can authenticate using biometrics or device credentials
                Log.d("[GenericPlugin]","App can authenticate using biometrics.");
                // This is the only branch that sets biometricStatus to true. FetchDataFromNative
                // later reports that value under kGP_FetchBiometricStatusValue.
                biometricStatus = true;
                JSONObject retObject = new JSONObject();
                try {
                    retObject.put("status","true");
                } catch (JSONException e) {
                }
                InvokeNativeCallback(kRSS_Native_GP_FetchBiometricStatus, retObject);
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                // No biometric hardware features
                biometricStatus = false;
                Log.d("[GenericPlugin]","No biometric features available on this device.");
                JSONObject retObject1 = new JSONObject();
                try {
                    retObject1.put("status","false");
                } catch (JSONException e) {
                }
                InvokeNativeCallback(kRSS_Native_GP_FetchBiometricStatus, retObject1);
                break;
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                // Unable to determine whether the user can authenticate
                break;
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                // The requested biometric/device credential authenticators are
                // unsupported or incompatible with the requested operation.
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Biometrics have not been enrolled yet
                biometricStatus = false;
                JSONObject retObject2 = new JSONObject();
                try {
                    retObject2.put("status","false");
                } catch (JSONException e) {
                }
                InvokeNativeCallback(kRSS_Native_GP_FetchBiometricStatus, retObject2);
                break;
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                // A security update is required before authenticating
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                // Biometric hardware is currently unavailable
                biometricStatus = false;
                Log.d("[GenericPlugin]","Biometric features are currently unavailable.");
                JSONObject retObject3 = new JSONObject();
                try {
                    retObject3.put("status","false");
                } catch (JSONException e) {
                }
                InvokeNativeCallback(kRSS_Native_GP_FetchBiometricStatus, retObject3);
                break;
            default:
                // Other result codes are ignored
                break;
        }
    }
    /**
     * Opens system settings so the user can enrol a credential, but neither waits for nor reports
     * the outcome. A fresh FetchBiometricStatus call is how the new state becomes known.
     */
    public void SetUpBiometricInDevice() {
        Log.d("[GenericPlugin]", "Prompts the user to create credentials that your app accepts.");
        // The cast requires the Unity activity to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        final AppCompatActivity activity = (AppCompatActivity) UnityPlayer.currentActivity;
        // ACTION_BIOMETRIC_ENROLL exists only from API 30 (R); API 28 and 29 open fingerprint
        // enrollment instead, and older versions, which have neither, the security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
                    // The enrol intent asks for the same strong-biometric-or-credential set that
                    // FetchBiometricStatus checks.
                    activity.startActivity(enrollIntent);
                }
            });

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Intent enrollIntent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? Settings.ACTION_FINGERPRINT_ENROLL : Settings.ACTION_SECURITY_SETTINGS);
                    activity.startActivity(enrollIntent);
                }
            });
        }

}


    /**
     * The authenticators both prompts allow. The prompt builder rejects BIOMETRIC_STRONG with
     * DEVICE_CREDENTIAL on API 28 and 29, where BIOMETRIC_WEAK is asked for instead.
     */
    private static int promptAuthenticators() {
        // For example, on API 29 this yields BIOMETRIC_WEAK | DEVICE_CREDENTIAL, while on API 30
        // or later, or 27 or earlier, it yields BIOMETRIC_STRONG | DEVICE_CREDENTIAL.
        return (Build.VERSION.SDK_INT == Build.VERSION_CODES.P || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
                ? BIOMETRIC_WEAK : BIOMETRIC_STRONG) | DEVICE_CREDENTIAL;
    }

    /**
     * Shows a biometric prompt and reports success as {"status":"true"} and any error or rejected
     * attempt as {"status":"false"} under kGP_SetUpBiometricInGame. It matches
     * AuthenticateUsingBiometrics except for the callback name, which lets the Unity side tell
     * which request answered.
     */
    public void SetUpBiometricInGame() {
        Log.d("[GenericPlugin]", "SetUpBiometricInGame inside");
        final AppCompatActivity activity = (AppCompatActivity) UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The prompt is built and shown inside the UI-thread runnable, and the main
                // executor delivers its callbacks on that same thread.
                executor = ContextCompat.getMainExecutor(UnityPlayer.currentContext);
                biometricPrompt = new BiometricPrompt(activity,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        // onAuthenticationError also covers the user cancelling or the sensor
                        // locking out. It ends the prompt and reports false.
                        super.onAuthenticationError(errorCode, errString);
                        Log.d("[GenericPlugin]","Authentication error: " + errString);
                        JSONObject retObject = new JSONObject();
                        try {
                            retObject.put("status","false");
                        } catch (JSONException e) {
                        }
                        InvokeNativeCallback(kRSS_Native_GP_SetUpBiometricInGame, retObject);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.d("[GenericPlugin]","Authentication succeeded!");
                        JSONObject retObject = new JSONObject();
                        try {
                            retObject.put("status","true");
                        } catch (JSONException e) {
                        }
                        InvokeNativeCallback(kRSS_Native_GP_SetUpBiometricInGame, retObject);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // onAuthenticationFailed fires on each unrecognised attempt while the
                        // prompt stays open. One session can therefore send several "false"
                        // callbacks before a final success or error.
                        Log.d("[GenericPlugin]","Authentication failed!");
                        JSONObject retObject = new JSONObject();
                        try {
                            retObject.put("status","false");
                        } catch (JSONException e) {
                        }
                        InvokeNativeCallback(kRSS_Native_GP_SetUpBiometricInGame, retObject);
                    }
                });
                // No negative button text is set. The builder accepts that only because
                // DEVICE_CREDENTIAL is among the allowed authenticators, and the credential option
                // takes the place of a cancel button.
                promptInfo = new BiometricPrompt
                        .PromptInfo.Builder()
                        .setTitle("Biometric login for my app")
                        .setSubtitle("Log in using your biometric credential")
                        .setAllowedAuthenticators(promptAuthenticators())
                        .build();
                biometricPrompt.authenticate(promptInfo);
            }
        });
    }

    /**
     * Uses the same prompt flow as SetUpBiometricInGame but reports under
     * kGP_AuthenticateUsingBiometrics. Each call again replaces the executor, biometricPrompt and
     * promptInfo fields with new instances.
     */
    public void AuthenticateUsingBiometrics() {
        Log.d("[GenericPlugin]", "AuthenticateUsingBiometrics inside");
        final AppCompatActivity activity = (AppCompatActivity) UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                executor = ContextCompat.getMainExecutor(UnityPlayer.currentContext);
                biometricPrompt = new BiometricPrompt(activity,
                        executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        Log.d("[GenericPlugin]","Authentication error: " + errString);
                        JSONObject retObject = new JSONObject();
                        try {
                            retObject.put("status","false");
                        } catch (JSONException e) {
                        }
                        InvokeNativeCallback(kRSS_Native_GP_AuthenticateUsingBiometrics, retObject);
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        Log.d("[GenericPlugin]","Authentication succeeded!");
                        JSONObject retObject = new JSONObject();
                        try {
                            retObject.put("status","true");
                        } catch (JSONException e) {
                        }
                        InvokeNativeCallback(kRSS_Native_GP_AuthenticateUsingBiometrics, retObject);

                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        Log.d("[GenericPlugin]","Authentication failed!");
                        JSONObject retObject = new JSONObject();
                        try {
                            retObject.put("status","false");
                        } catch (JSONException e) {
                        }
                        InvokeNativeCallback(kRSS_Native_GP_AuthenticateUsingBiometrics, retObject);
                    }
                });
                promptInfo = new BiometricPrompt
                        .PromptInfo.Builder()
                        .setTitle("Biometric login for my app")
                        .setSubtitle("Log in using your biometric credential")
                        .setAllowedAuthenticators(promptAuthenticators())
                        .build();
                biometricPrompt.authenticate(promptInfo);
            }
        });
    }


    /**
     * Treats an app as present when some activity resolves an ACTION_VIEW intent for the given
     * URI. Only a match is reported, as {"status":"true"}; when nothing resolves, no callback is
     * sent at all.
     */
    public void CheckIsAppInstalled(String UrlScheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlScheme));

        AppCompatActivity activity = ((AppCompatActivity) UnityPlayer.currentActivity);

        // Flags of 0 apply no MATCH_DEFAULT_ONLY filtering, so any matching activity counts.
        ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);

        if (resolveInfo != null)
        {
            JSONObject retObject = new JSONObject();
            try {
                retObject.put("status","true");
            } catch (JSONException e) {
            }
            InvokeNativeCallback(kRSS_Native_GP_IsAppInstalled, retObject);
        }

    }


    /**
     * Switches the launcher icon by enabling one component and disabling the others. The
     * "CustomIconEnabled" entry in the "CustomIcons" preferences remembers the last component
     * enabled, so the next switch can disable it.
     */
    public void UpdateAppIcon(){

        Activity activity = UnityPlayer.currentActivity;

        PackageManager packageManager = activity.getPackageManager();

        SharedPreferences prefs = activity.getSharedPreferences("CustomIcons", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // This class never resets CustomAppicon after it is applied, so every later OnStop repeats
        // the same switch.
        if(!CustomAppicon.equals("")){

            if(!CustomAppicon.equals("default")){
                // Disables the current activity's component. DONT_KILL_APP keeps the process
                // running while component states change.
                packageManager.setComponentEnabledSetting(
                        activity.getComponentName(),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);

                // For example, suffix "Gold" in package com.example.game gives
                // com.example.game.Gold. That name must be declared as a component of the app for
                // the enable call below to work.
                String packageNameIconEnabled = activity.getPackageName() + "." + CustomAppicon;

                // A different alias enabled by an earlier switch is disabled, so one icon stays.
                String PreviousIconEnabled = prefs.getString("CustomIconEnabled", "");
                if(!PreviousIconEnabled.equals("") && !PreviousIconEnabled.equals(packageNameIconEnabled)){
                    packageManager.setComponentEnabledSetting(
                            new ComponentName(activity.getApplicationContext(), PreviousIconEnabled),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }

                // The new name is saved with a synchronous commit before it is enabled, so the
                // stored value matches what the next switch has to disable.
                prefsEditor.putString("CustomIconEnabled", packageNameIconEnabled);
                prefsEditor.commit();

                packageManager.setComponentEnabledSetting(
                        new ComponentName(activity.getApplicationContext(), packageNameIconEnabled),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

            }else{//Fallback to Default App Icon
                // A stored component, if any, is disabled and forgotten. With nothing stored, only
                // the enabling step below runs.
                String PreviousIconEnabled = prefs.getString("CustomIconEnabled", "");

                if(!PreviousIconEnabled.equals("")){
                    packageManager.setComponentEnabledSetting(
                            new ComponentName(activity.getApplicationContext(), PreviousIconEnabled),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);

                    prefsEditor.remove("CustomIconEnabled");
                    prefsEditor.commit();
                }

                // Enables the fixed class com.calnolin.rsjavalib.RSActivity, which this branch
                // treats as the default launcher component.
                packageManager.setComponentEnabledSetting(
                        new ComponentName(activity.getApplicationContext(), "com.calnolin.rsjavalib.RSActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);

            }
        }

    }



}
