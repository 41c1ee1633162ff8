/*
 * Sends CleverTap plugin messages as Unity would, then inspects both the CleverTap instance the
 * plugin wraps and the callbacks Unity receives. Inbox tests build messages with message() and
 * deliver them through that instance. They then check the JSON the plugin sends to Unity, the
 * unread count it reports and the links it opens on the activity.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.Uri;
import android.util.Pair;

import com.clevertap.android.sdk.CleverTapAPI;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CleverTapManagerTest extends UnityTestCase
{
    static final String CLEVERTAP = "com.calnolin.rsplugin.CleverTapManager";

    private CleverTapAPI cleverTap()
    {
        return manager().crmTool.clevertap.clevertapDefaultInstance;
    }

    private void send(String method, String data)
    {
        manager().SendMessageToNative(CLEVERTAP, method, data);
    }

    /**
     * Every message has the delivery date 1700000000 in seconds, and an expires value of 0 is used
     * for a message that never expires. content is spliced into the array as raw text, so it must
     * be valid JSON objects.
     */
    private static JSONObject message(String id, long expires, String content) throws Exception
    {
        return new JSONObject("{\"id\":\"" + id + "\",\"date\":1700000000,\"expires\":" + expires + ",\"content\":[" + content + "]}");
    }

    @Test
    public void profileTakesTypedAttributes()
    {
        startGame();
        send("kCT_SetUserIdentifier", "player-42");
        send("kCT_SetUserAttribute", "{\"key\":\"tier\",\"value\":\"gold\"}");
        send("kCT_SetUserAttributeWithNumber", "{\"key\":\"coins\",\"value\":1200}");
        send("kCT_SetUserAttributeWithFloat", "{\"key\":\"ratio\",\"value\":0.5}");
        send("kCT_SetUserAttributeWithBool", "{\"key\":\"vip\",\"value\":true}");
        send("kCT_SetUserAttributeDateWithTimeStamp", "{\"key\":\"joined\",\"value\":1700000000}");
        // A number attribute with no value is dropped: it leaves no key and does not disturb the
        // attributes set before it.
        send("kCT_SetUserAttributeWithNumber", "{\"key\":\"broken\"}");

        Map<String, Object> profile = cleverTap().profile;
        // One identifier sets both CleverTap's Identity and a user_id attribute.
        assertEquals("player-42", profile.get("Identity"));
        assertEquals("player-42", profile.get("user_id"));
        assertEquals("gold", profile.get("tier"));
        // Numbers are stored as Long and floats as Float, so 1200 becomes 1200L and 0.5 becomes
        // 0.5f. The timestamp in seconds is multiplied by 1000 to build the Date.
        assertEquals(1200L, profile.get("coins"));
        assertEquals(0.5f, profile.get("ratio"));
        assertEquals(true, profile.get("vip"));
        assertEquals(new Date(1700000000000L), profile.get("joined"));
        assertFalse(profile.containsKey("broken"));
    }

    @Test
    public void eventsAndIdsReachCleverTap()
    {
        startGame();
        send("kCT_LogCustomEvent", "Level Up");
        send("kCT_LogCustomEventWithDictionary", "{\"eventName\":\"Purchase\",\"attributes\":{\"pack\":\"coins\",\"amount\":5}}");
        // A plain event carries null properties. The dictionary form keeps each value's JSON type,
        // so amount stays the Integer 5.
        assertEquals(Arrays.asList(new Pair<>("Level Up", null), new Pair<>("Purchase", Map.of("pack", "coins", "amount", 5))), cleverTap().events);

        String id = cleverTap().getCleverTapID();
        assertEquals("{\"cleverTapId\":\"" + id + "\"}", manager().FetchDataFromNative(CLEVERTAP, "kCT_GetCleverTapId", ""));
        assertEquals("{\"messageCount\":0}", manager().FetchDataFromNative(CLEVERTAP, "kCT_GetUnreadMessageCount", ""));
    }

    @Test
    public void inboxMessagesReachUnityAndOpenTheirUrl() throws Exception
    {
        startGame();
        cleverTap().deliverInboxMessage(message("m1", 0, "{\"title\":\"Hi\",\"message\":\"Free coins\",\"media\":\"m1.png\",\"actionUrl\":\"game://coins\"}"));
        // The inbox JSON renames fields: message becomes subtitle, media becomes imageFilePath and
        // date becomes deliveryTimestamp; a newly delivered message is unread.
        String m1 = "{\"messageId\":\"m1\",\"title\":\"Hi\",\"subtitle\":\"Free coins\",\"imageFilePath\":\"m1.png\",\"isRead\":false,\"deliveryTimestamp\":1700000000}";
        assertEquals(Collections.singletonList("kCT_FetchInboxMessages [" + m1 + "]"), callbacks());
        cleverTap().deliverInboxMessage(message("m2", 0, "{\"title\":\"Sale\",\"links\":[{\"url\":\"https://shop.example/sale\"}]}"));
        // Discards the callback for m2's delivery so that later checks see only what follows.
        callbacks();
        assertEquals("{\"messageCount\":2}", manager().FetchDataFromNative(CLEVERTAP, "kCT_GetUnreadMessageCount", ""));

        CleverTapManager inbox = manager().crmTool.clevertap;
        // A click at index -1 and another at 0 are both made, yet only one activity start is
        // found, and it opens m1's actionUrl.
        inbox.onInboxItemClicked(cleverTap().getInboxMessageForId("m1"), 0, -1);
        inbox.onInboxItemClicked(cleverTap().getInboxMessageForId("m1"), 0, 0);
        assertEquals(Uri.parse("game://coins"), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Reading a message marks it read and opens its action URL. m2 has no action URL, so its
        // first link's url opens instead, and the unread count drops to 0.
        send("kCT_ReadMessage", "m1");
        assertEquals(Uri.parse("game://coins"), shadowOf(activity).getNextStartedActivity().getData());
        send("kCT_ReadMessage", "m2");
        assertEquals(Uri.parse("https://shop.example/sale"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("{\"messageCount\":0}", manager().FetchDataFromNative(CLEVERTAP, "kCT_GetUnreadMessageCount", ""));

        callbacks();
        send("kCT_FetchInboxMessages", "");
        List<String> fetched = callbacks();
        assertEquals(1, fetched.size());
        // Only the head of the list is checked: m1 comes first, with isRead flipped to true
        // through the replace on its JSON.
        assertTrue(fetched.get(0).startsWith("kCT_FetchInboxMessages [" + m1.replace("false", "true") + ","));
    }

    @Test
    public void removeExpiredMessagesKeepsTheUnexpired() throws Exception
    {
        startGame();
        long now = System.currentTimeMillis() / 1000;
        cleverTap().deliverInboxMessage(message("past", now - 3600, "{\"title\":\"Old\"}"));
        cleverTap().deliverInboxMessage(message("future", now + 3600, "{\"title\":\"New\"}"));
        // Expiry is compared with the current time in seconds: the message an hour past is
        // removed, the one an hour ahead is kept, and 0 is never treated as expired.
        cleverTap().deliverInboxMessage(message("never", 0, "{\"title\":\"Always\"}"));
        send("kCT_RemoveExpiredMessages", "");
        assertNull(cleverTap().getInboxMessageForId("past"));
        assertNotNull(cleverTap().getInboxMessageForId("future"));
        assertNotNull(cleverTap().getInboxMessageForId("never"));
    }

    @Test
    public void pushPermissionAnswerReachesUnity() throws Exception
    {
        startGame();
        send("kCT_ShowPushPermission", "");
        // Disabling notifications between the two requests changes the reported status from true
        // to false.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        send("kCT_ShowPushPermission", "");
        assertEquals(Arrays.asList("kCT_ShowPushPermission {\"status\":\"true\"}", "kCT_ShowPushPermission {\"status\":\"false\"}"), callbacks());
    }
}
