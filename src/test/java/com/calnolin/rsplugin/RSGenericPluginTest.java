/*
 * Exercises the generic plug-in through the manager, covering push permission, biometrics, app
 * detection, launcher icons and values gathered at init. Every send runs the main looper
 * afterwards, so callbacks queued by the plug-in are recorded before the test asserts. Some tests
 * change the reported API level for a single send to reach the older-device branches.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.calnolin.rsjavalib.RSActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

public class RSGenericPluginTest extends UnityTestCase
{
    static final String GENERIC = "com.calnolin.rsplugin.RSGenericPlugin";

    /**
     * idle() lets work the plug-in posted to the main looper run before the caller checks
     * callbacks.
     */
    private void send(String method, String data)
    {
        manager().SendMessageToNative(GENERIC, method, data);
        idle();
    }

    /** Sends as on a device running the given API level. */
    private void sendOnSdk(int sdk, String method)
    {
        // SDK_INT is overwritten only for this one send. The finally block puts it back to
        // VANILLA_ICE_CREAM even if the send throws, so later steps see the usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try
        {
            send(method, "");
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    private String fetch(String key)
    {
        return manager().FetchDataFromNative(GENERIC, key, "");
    }

    @Test
    public void pushPermissionNeedsTheAppSwitchAndNoBlockedChannel() throws Exception
    {
        startGame();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("news", "News", NotificationManager.IMPORTANCE_DEFAULT));
        // Notifications are on and no channel is blocked, so the status is "true".
        send("kGP_FetchPushPermissionStatus", "");
        // One channel with IMPORTANCE_NONE is enough to make the status "false".
        notifications.createNotificationChannel(new NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_NONE));
        send("kGP_FetchPushPermissionStatus", "");
        notifications.deleteNotificationChannel("offers");
        // With the blocked channel removed, the app-wide switch alone still turns the status to
        // "false".
        shadowOf(notifications).setNotificationsEnabled(false);
        send("kGP_FetchPushPermissionStatus", "");
        assertEquals(Arrays.asList("kGP_FetchPushPermissionStatus {\"status\":\"true\"}",
                "kGP_FetchPushPermissionStatus {\"status\":\"false\"}",
                "kGP_FetchPushPermissionStatus {\"status\":\"false\"}"), callbacks());
    }

    @Test
    public void biometricStatusFollowsWhatTheDeviceCanDo() throws Exception
    {
        startGame();
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // Before any check has run, the stored value reads "false". The send below refreshes it.
        assertEquals("{\"status\":\"false\"}", fetch("kGP_FetchBiometricStatusValue"));
        send("kGP_FetchBiometricStatus", "");
        assertEquals("{\"status\":\"true\"}", fetch("kGP_FetchBiometricStatusValue"));
        // When the device reports an authenticator type other than the default, the check fails.
        biometrics.setAuthenticatorType(11);
        send("kGP_FetchBiometricStatus", "");
        assertEquals("{\"status\":\"false\"}", fetch("kGP_FetchBiometricStatusValue"));
        // A device that can't authenticate at all also reports "false". Three checks give the
        // three callbacks below.
        biometrics.setCanAuthenticate(false);
        send("kGP_FetchBiometricStatus", "");
        assertEquals(Arrays.asList("kGP_FetchBiometricStatus {\"status\":\"true\"}",
                "kGP_FetchBiometricStatus {\"status\":\"false\"}",
                "kGP_FetchBiometricStatus {\"status\":\"false\"}"), callbacks());
        // Type reads "None" once the device can't authenticate.
        assertEquals("{\"type\":\"None\"}", fetch("kGP_FetchBiometricType"));
    }

    @Test
    public void setUpInDeviceOpensEnrolmentForTheAllowedAuthenticators()
    {
        startGame();
        send("kGP_SetUpBiometricInDevice", "");
        Intent enrol = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, enrol.getAction());
        // The enrolment screen is asked to allow strong biometrics or the device credential.
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                enrol.getIntExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0));
        // API 27 predates the biometric enrolment action, so the plug-in opens the security
        // settings instead.
        sendOnSdk(Build.VERSION_CODES.O_MR1, "kGP_SetUpBiometricInDevice");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void biometricPromptAnswersUnderTheKeyThatAskedForIt() throws Exception
    {
        startGame();
        for (String key : Arrays.asList("kGP_SetUpBiometricInGame", "kGP_AuthenticateUsingBiometrics"))
        {
            send(key, "");
            // A single failed attempt reports "false" while the prompt stays open. The success
            // that follows then reports "true" on the same key.
            ShadowBiometricPrompt.failCurrentSessionOnce();
            idle();
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            idle();
            send(key, "");
            // A user cancel is reported as "false".
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
            idle();
            assertEquals(Arrays.asList(key + " {\"status\":\"false\"}", key + " {\"status\":\"true\"}", key + " {\"status\":\"false\"}"), callbacks());
        }
        for (String key : Arrays.asList("kGP_SetUpBiometricInGame", "kGP_AuthenticateUsingBiometrics"))
        {
            // On API 29 the prompt still answers under the key that started it.
            sendOnSdk(Build.VERSION_CODES.Q, key);
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            idle();
            assertEquals(Collections.singletonList(key + " {\"status\":\"true\"}"), callbacks());
        }
    }

    @Test
    public void appInstalledOnlyWhenSomethingHandlesTheScheme() throws Exception
    {
        startGame();
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.social";
        handler.activityInfo.name = "com.example.social.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("social://feed")), handler);

        // The scheme is read from the UrlScheme field of the JSON data.
        send("kGP_IsAppInstalled", "{\"UrlScheme\":\"social://feed\"}");
        assertEquals(Collections.singletonList("kGP_IsAppInstalled {\"status\":\"true\"}"), callbacks());
        // An unresolved scheme, or data that is not JSON, produces no callback at all.
        send("kGP_IsAppInstalled", "{\"UrlScheme\":\"unknown://feed\"}");
        send("kGP_IsAppInstalled", "social://feed");
        assertEquals(Collections.emptyList(), callbacks());
    }

    @Test
    public void customIconSwitchesTheLauncherEntryWhenTheActivityStops()
    {
        startGame();
        PackageManager packages = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, RSActivity.class);
        ComponentName winter = new ComponentName(activity.getPackageName(), "com.ralvonex.ballyplay.ic_winter");
        // A lifecycle round with no icon requested leaves the main launcher entry as it was.
        int untouched = packages.getComponentEnabledSetting(main);
        game.pause().stop().restart().resume();
        assertEquals(untouched, packages.getComponentEnabledSetting(main));

        send("kGP_SetCustomAppicon", "ic_winter");
        // The icon change is applied when the activity stops, not when the message arrives. The
        // main entry is disabled, the ic_winter alias is enabled, and the alias name is saved.
        game.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(winter));
        assertEquals(winter.getClassName(), activity.getSharedPreferences("CustomIcons", Context.MODE_PRIVATE).getString("CustomIconEnabled", ""));

        game.restart().resume();
        // Switching between custom icons disables the alias that was enabled before, which is
        // found through the saved name.
        send("kGP_SetCustomAppicon", "ic_summer");
        game.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(winter));
        ComponentName summer = new ComponentName(activity.getPackageName(), "com.ralvonex.ballyplay.ic_summer");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(summer));

        game.restart().resume();
        // "default" re-enables the main entry, disables the current alias and removes the saved
        // name.
        send("kGP_SetCustomAppicon", "default");
        game.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(main));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(summer));
        assertFalse(activity.getSharedPreferences("CustomIcons", Context.MODE_PRIVATE).contains("CustomIconEnabled"));
    }

    @Test
    public void userAgentAndPcGamesAnswerFromInit()
    {
        startGame();
        // The user agent is the WebView default for this activity. Both values are gathered at
        // init and read back synchronously.
        assertEquals(new WebView(activity).getSettings().getUserAgentString(), fetch("kGP_FetchUserAgent"));
        assertEquals("false", fetch("kGP_IsAndroidPCGames"));
    }
}
