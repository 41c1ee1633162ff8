/*
 * Checks the plug-in manager itself. Plug-ins are created by class name and created only once,
 * messages and fetches are routed by that name, and unknown names are quietly ignored. It also
 * checks the device details, advertiser id, signing hash and store link the manager answers
 * directly.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

public class RSPluginManagerTest extends UnityTestCase
{
    /**
     * A plug-in class that is part of the tests, named by its fully qualified class name like the
     * real plug-ins.
     */
    static final String RECORDING = RecordingPlugin.class.getName();

    @Test
    public void registryCreatesOncePerNameAndRoutesByName()
    {
        startGame();
        manager().CreateNativePlugin(RECORDING);
        RecordingPlugin plugin = (RecordingPlugin) manager().GetPlugin(RECORDING);
        assertEquals(RECORDING, plugin.pluginName);
        // Asking to create a name that already exists returns the existing instance.
        assertSame(plugin, manager().CreatePlugin(RECORDING));

        manager().SendMessageToNative(RECORDING, "kHello", "{}");
        // A fetch returns whatever string the plug-in gives back, unchanged.
        assertEquals("kKey=data", manager().FetchDataFromNative(RECORDING, "kKey", "data"));

        // For a name with no plug-in, a message is dropped, a fetch returns "", create and get
        // return null, and destroy does nothing.
        manager().SendMessageToNative("com.example.Unknown", "kHello", "{}");
        assertEquals("", manager().FetchDataFromNative("com.example.Unknown", "kKey", "data"));
        assertNull(manager().CreatePlugin("com.example.Unknown"));
        assertNull(manager().GetPlugin("com.example.Unknown"));
        manager().DestroyNativePlugin("com.example.Unknown");

        manager().DestroyNativePlugin(RECORDING);
        assertNull(manager().GetPlugin(RECORDING));
        // Once a plug-in is destroyed it gets no more messages, so "again" never shows up in its
        // calls.
        manager().SendMessageToNative(RECORDING, "kHello", "again");
        assertEquals(Arrays.asList("init", "kHello {}", "Destroy"), plugin.calls);
    }

    @Test
    public void deviceDetailsAnswerEachKey()
    {
        startGame();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4294967296 bytes / 1048576 = 4096 MiB.
        memory.totalMem = 4294967296L;
        // 1610612736 bytes is exactly 1536 MiB. Adding 1048575 bytes (one short of another MiB)
        // still gives 1536, which shows the value is rounded down.
        memory.availMem = 1610612736L + 1048575;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);

        assertEquals(Build.MODEL, manager().FetchDeviceDetails("GetDeviceModel"));
        // The OS string is "Android" followed by the API level, which is 35 in these tests.
        assertEquals("Android35", manager().FetchDeviceDetails("GetDeviceOS"));
        assertEquals("4096", manager().FetchDeviceDetails("GetTotalMemory"));
        assertEquals("1536", manager().FetchDeviceDetails("GetFreeMemory"));
        assertEquals("false", manager().FetchDeviceDetails("GetIsRooted"));
        // A test-keys tag in the build tags is enough to report the device as rooted.
        ShadowBuild.setTags("release-keys,test-keys");
        assertEquals("true", manager().FetchDeviceDetails("GetIsRooted"));
        // Both values are empty until something sets them, for example a new FCM token.
        assertEquals("", manager().FetchDeviceDetails("FCMToken"));
        assertEquals("", manager().FetchDeviceDetails("GetDeviceName"));
    }

    @Test
    public void advertiserIdStaysTheSameWithinAnInstall()
    {
        startGame();
        String id = manager().GetAdvertiserId();
        // 36 characters is the length of a UUID in its usual text form.
        assertEquals(36, id.length());
        assertEquals(id, manager().GetAdvertiserId());
        assertTrue(manager().GetAdvertiserIdEnabled());
    }

    @Test
    public void hashKeyIsTheSigningCertificatesSha256() throws Exception
    {
        startGame();
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // With no signatures, the hash key is "".
        info.signatures = null;
        assertEquals("", manager().GetAndroidHashKey());

        byte[] certificate = {0x30, 0x0a, 0x01, 0x02, 0x03};
        info.signatures = new Signature[] {new Signature(certificate)};
        // The expected value is the SHA-256 digest of the certificate bytes, encoded in standard
        // Base64 with padding.
        String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate));
        assertEquals(expected, manager().GetAndroidHashKey());
    }

    @Test
    public void ratingPopupOpensTheStorePage()
    {
        startGame();
        // The URL is opened as an ACTION_VIEW intent, exactly as it was given.
        manager().ShowNativeRatingPopup("market://details?id=com.ralvonex.ballyplay");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("market://details?id=com.ralvonex.ballyplay"), opened.getData());
    }
}
