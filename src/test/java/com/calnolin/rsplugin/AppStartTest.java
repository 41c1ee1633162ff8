/*
 * Checks what starting the Robolectric application and the game activity sets up. The application
 * wires CleverTap and AppsFlyer, and the activity's lifecycle steps and results reach plugins
 * created through the manager.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.calnolin.rsjavalib.RSApplication;
import com.calnolin.rsnativeuiplugin.NativeUIBridge;
import com.clevertap.android.sdk.CleverTapAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppStartTest extends UnityTestCase
{
    @Test
    public void applicationStartSetsUpCleverTapAndAppsFlyer()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RSApplication);

        // Reads Application's private list of lifecycle callbacks; CleverTap's entry is matched by
        // package prefix rather than by class.
        List<?> lifecycleCallbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertTrue(lifecycleCallbacks.stream().anyMatch(c -> c.getClass().getName().startsWith("com.clevertap.")));

        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        assertEquals("appsflyer-dev-key", appsFlyer.devKey);
        assertNotNull(appsFlyer.conversionListener);
        // AppsFlyer must wait for a customer user id, which kDoAppsFlyerInitialize later supplies
        // as blobId.
        assertTrue(appsFlyer.waitForCustomerUserId);

        // The CRM tool's CleverTap plugin and the one the manager returns by class name must be
        // the same object, so Unity messages and SDK callbacks act on shared state.
        CleverTapManager cleverTap = manager().crmTool.clevertap;
        assertSame(cleverTap, manager().GetPlugin("com.calnolin.rsplugin.CleverTapManager"));
        assertSame(CleverTapAPI.getDefaultInstance(app), cleverTap.clevertapDefaultInstance);
    }

    @Test
    public void activityLifecycleReachesEveryPlugin() throws Exception
    {
        startGame();
        assertSame(ReflectionHelpers.getField(activity, "mUnityPlayer"), NativeUIBridge.player);
        assertNotEquals("", manager().FetchDataFromNative("com.calnolin.rsplugin.RSGenericPlugin", "kGP_FetchUserAgent", ""));

        // CleverTap's push permission answers reach Unity while the activity lives.
        CleverTapAPI cleverTap = manager().crmTool.clevertap.clevertapDefaultInstance;
        // While the activity lives, the permission answer reaches Unity as a
        // kCT_ShowPushPermission callback.
        cleverTap.promptForPushPermission(true);
        assertEquals(Collections.singletonList("kCT_ShowPushPermission {\"status\":\"true\"}"), callbacks());

        // Two plugin classes are created, so the check covers every registered plugin and not just
        // one: each must see init, the result of request 5 with RESULT_OK (-1), and stop.
        RecordingPlugin first = (RecordingPlugin) manager().CreatePlugin(RecordingPlugin.class.getName());
        RecordingPlugin second = (RecordingPlugin) manager().CreatePlugin(RecordingPlugin.Second.class.getName());
        Intent request = new Intent("pick");
        activity.startActivityForResult(request, 5);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // The plugins record stop but neither pause nor destroy. After destroy, the push
        // permission answer no longer reaches Unity.
        game.pause().stop().destroy();
        for (RecordingPlugin plugin : Arrays.asList(first, second))
        {
            assertEquals(Arrays.asList("init", "result 5 -1", "stop"), plugin.calls);
        }

        cleverTap.promptForPushPermission(true);
        assertEquals(Collections.emptyList(), callbacks());
    }
}
