/*
 * Drives the AppsFlyer plugin with Unity messages and SDK conversion callbacks, and checks what
 * reaches the AppsFlyer instance, Unity and the activity. start() initialises with the dev key,
 * blobId player-42 and SDK mode 0. It takes the install trigger as 0 or 1, which decides whether
 * conversion data opens its deep link.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RSAppsFlyerManagerTest extends UnityTestCase
{
    static final String APPSFLYER = "com.calnolin.rsplugin.RSAppsFlyerManager";
    /**
     * The event is named under AppsFlyerEventName and carries the other fields under the game's
     * own names; the plugin maps each of these to an af_ key.
     */
    static final String EVENT = "{\"AppsFlyerEventName\":\"level_up\",\"level\":\"7\",\"monetizationFactor\":\"m2\",\"vipTier\":\"gold\","
            + "\"coin\":\"1200\",\"joinDate\":\"2026-01-02\",\"sessionId\":\"s9\",\"isPropertyNear\":\"false\",\"blobId\":\"player-42\",\"packName\":\"starter\"}";

    private void start(int installTrigger)
    {
        startGame();
        manager().CreateNativePlugin(APPSFLYER);
        send("kDoAppsFlyerInitialize", "{\"AppsFlyerDevKey\":\"appsflyer-dev-key\",\"blobId\":\"player-42\",\"SdkMode\":0,\"isInstallTriggerEnabled\":" + installTrigger + "}");
    }

    private void send(String method, String data)
    {
        manager().SendMessageToNative(APPSFLYER, method, data);
    }

    @Test
    public void initializeStartsTheSessionAndEventsFollow()
    {
        startGame();
        manager().CreateNativePlugin(APPSFLYER);
        send("kDoAppsFlyerTrackEventWithName", EVENT);
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        // An event sent before initialisation does not start the SDK, and it is not recorded
        // either, since the events list later holds a single entry.
        assertFalse(appsFlyer.started);

        send("kDoAppsFlyerInitialize", "{\"AppsFlyerDevKey\":\"appsflyer-dev-key\",\"blobId\":\"player-42\",\"SdkMode\":0,\"isInstallTriggerEnabled\":0}");
        // blobId becomes the customer user id, and initialisation starts the SDK.
        assertEquals("player-42", appsFlyer.customerUserId);
        assertTrue(appsFlyer.started);

        send("kDoAppsFlyerTrackEventWithName", EVENT);
        // AppsFlyerEventName becomes the event name and does not appear in the values. For
        // example, coin maps to af_coin_balance and isPropertyNear maps to af_propertyisnear.
        Map<String, Object> values = Map.of("af_pack_name", "starter", "af_level", "7", "af_monetization_factor", "m2",
                "af_vip_tier", "gold", "af_coin_balance", "1200", "af_join_date", "2026-01-02", "af_session_id", "s9",
                "af_propertyisnear", "false", "af_blob_id", "player-42");
        assertEquals(Collections.singletonList(new Pair<>("level_up", values)), appsFlyer.events);
    }

    @Test
    public void gdprStatusChoosesTheConsent()
    {
        start(0);
        // Status 1 marks the user as subject to GDPR, with consent for both data use and ad
        // personalisation; status 0 marks them as not subject.
        send("kEnableGDPRDataCollection", "{\"status\":1}");
        assertTrue(AppsFlyerLib.getInstance().consent.isUserSubjectToGDPR);
        assertTrue(AppsFlyerLib.getInstance().consent.hasConsentForDataUsage);
        assertTrue(AppsFlyerLib.getInstance().consent.hasConsentForAdsPersonalization);
        send("kEnableGDPRDataCollection", "{\"status\":0}");
        assertFalse(AppsFlyerLib.getInstance().consent.isUserSubjectToGDPR);
    }

    @Test
    public void uidAndAttributionAnswerFromTheSdk() throws Exception
    {
        start(0);
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(activity), manager().FetchDataFromNative(APPSFLYER, "kAppsFlyerGetUID", ""));
        // Attribution is empty until conversion data arrives, and after that it is the map's
        // toString.
        assertEquals("", manager().FetchDataFromNative(APPSFLYER, "kAppsFlyerGetAttribution", ""));

        // Without the install trigger the deep link is not opened.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(Map.of("af_dp", "ballyplay://appLaunch"));
        assertEquals("{af_dp=ballyplay://appLaunch}", manager().FetchDataFromNative(APPSFLYER, "kAppsFlyerGetAttribution", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, callbacks().size());
    }

    @Test
    public void conversionDataIsSentOnceAndOpensTheLaunchDeepLink() throws Exception
    {
        start(1);
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(Map.of("af_dp", "ballyplay://appLaunch", "data", "bonus"));
        List<String> messages = unity();
        assertEquals(2, messages.size());
        // The first Unity message holds a JSON callback after its first space. Its method is
        // kAppsFlyerAttributeChanged, and its data holds sessionStarted and the conversion map
        // under data.
        JSONObject callback = new JSONObject(messages.get(0).substring(messages.get(0).indexOf(' ') + 1));
        assertEquals("kAppsFlyerAttributeChanged", callback.getString("method"));
        JSONObject data = new JSONObject(callback.getString("data"));
        assertTrue(data.getBoolean("sessionStarted"));
        assertEquals("bonus", data.getJSONObject("data").getString("data"));
        // The second message tells the game of a launch URL with empty arguments. The deep link
        // opened is af_dp with the remaining entries appended as a query, giving ?data=bonus.
        assertEquals("GameDelegate.AppLaunchWithOpenUrl ", messages.get(1));
        Intent deepLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("ballyplay://appLaunch?data=bonus"), deepLink.getData());

        // Conversion data reaches Unity only once: a second success sends nothing, though
        // attribution now reports the newest map.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(Map.of("af_status", "Organic"));
        assertEquals(Collections.emptyList(), unity());
        assertEquals("{af_status=Organic}", manager().FetchDataFromNative(APPSFLYER, "kAppsFlyerGetAttribution", ""));

        // App-open attribution opens the deep link again with its own data. It sends only the
        // launch URL notice, without another attribute callback.
        AppsFlyerLib.getInstance().conversionListener.onAppOpenAttribution(Map.of("af_dp", "ballyplay://appLaunch", "data", "again"));
        assertEquals(Uri.parse("ballyplay://appLaunch?data=again"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(Arrays.asList("GameDelegate.AppLaunchWithOpenUrl "), unity());
    }
}
