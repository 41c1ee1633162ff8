// Stand-in for CleverTap's CleverTapAPI (a CRM service that can't be had here): keeps the profile,
// events and push token it is handed in memory, holds the inbox messages the host delivers
// (deliverInboxMessage) and answers push permission prompts with the app's notification setting.
package com.clevertap.android.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.clevertap.android.sdk.inbox.CTInboxMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CleverTapAPI
{
    private static CleverTapAPI defaultInstance;

    public final Map<String, Object> profile = new HashMap<>();
    public final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    public String fcmToken;

    private final Context context;
    private final List<JSONObject> inbox = new ArrayList<>();
    private final List<PushPermissionResponseListener> permissionListeners = new ArrayList<>();
    private CTInboxListener inboxListener;

    private CleverTapAPI(Context context)
    {
        this.context = context;
    }

    public static CleverTapAPI getDefaultInstance(Context context)
    {
        if (defaultInstance == null)
        {
            defaultInstance = new CleverTapAPI(context.getApplicationContext());
        }
        return defaultInstance;
    }

    public String getCleverTapID()
    {
        SharedPreferences preferences = context.getSharedPreferences("clevertap", Context.MODE_PRIVATE);
        if (!preferences.contains("id"))
        {
            preferences.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return preferences.getString("id", "");
    }

    /**
     * Merges the map into the one in-memory profile and ignores cleverTapID; CleverTap switches to
     * a separate profile when the login identity changes.
     */
    public void onUserLogin(Map<String, Object> profile, String cleverTapID)
    {
        this.profile.putAll(profile);
    }

    public void pushProfile(Map<String, Object> profile)
    {
        this.profile.putAll(profile);
    }

    public void pushEvent(String eventName)
    {
        events.add(new Pair<>(eventName, null));
    }

    public void pushEvent(String eventName, Map<String, Object> properties)
    {
        events.add(new Pair<>(eventName, properties));
    }

    public void pushFcmRegistrationId(String token, boolean register)
    {
        fcmToken = register ? token : null;
    }

    public void registerPushPermissionNotificationResponseListener(PushPermissionResponseListener listener)
    {
        permissionListeners.add(listener);
    }

    public void unregisterPushPermissionNotificationResponseListener(PushPermissionResponseListener listener)
    {
        permissionListeners.remove(listener);
    }

    /**
     * Shows no dialog and ignores showFallbackSettings; CleverTap asks the user and, with the flag
     * set, can lead to the settings screen after a refusal.
     */
    public void promptForPushPermission(boolean showFallbackSettings)
    {
        boolean enabled = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
        for (PushPermissionResponseListener listener : new ArrayList<>(permissionListeners))
        {
            listener.onPushPermissionResponse(enabled);
        }
    }

    public void setCTNotificationInboxListener(CTInboxListener listener)
    {
        inboxListener = listener;
    }

    /**
     * Reports inboxDidInitialize synchronously, inside this call; CleverTap sets up the inbox in
     * the background and reports later.
     */
    public void initializeInbox()
    {
        if (inboxListener != null)
        {
            inboxListener.inboxDidInitialize();
        }
    }

    /** Host side: a message arrives in the inbox. */
    public void deliverInboxMessage(JSONObject message)
    {
        inbox.add(message);
        inboxChanged();
    }

    public ArrayList<CTInboxMessage> getAllInboxMessages()
    {
        ArrayList<CTInboxMessage> messages = new ArrayList<>();
        for (JSONObject message : inbox)
        {
            messages.add(new CTInboxMessage(message));
        }
        return messages;
    }

    public CTInboxMessage getInboxMessageForId(String messageId)
    {
        JSONObject message = find(messageId);
        return message == null ? null : new CTInboxMessage(message);
    }

    public int getInboxMessageUnreadCount()
    {
        int count = 0;
        for (JSONObject message : inbox)
        {
            count += message.optBoolean("isRead") ? 0 : 1;
        }
        return count;
    }

    public void markReadInboxMessage(String messageId)
    {
        JSONObject message = find(messageId);
        if (message != null && !message.optBoolean("isRead"))
        {
            try
            {
                message.put("isRead", true);
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            inboxChanged();
        }
    }

    public void deleteInboxMessage(String messageId)
    {
        if (inbox.remove(find(messageId)))
        {
            inboxChanged();
        }
    }

    public void pushInboxNotificationViewedEvent(String messageId)
    {
        pushEvent("Notification Viewed", Map.of("messageId", messageId));
    }

    public void pushInboxNotificationClickedEvent(String messageId)
    {
        pushEvent("Notification Clicked", Map.of("messageId", messageId));
    }

    private JSONObject find(String messageId)
    {
        for (JSONObject message : inbox)
        {
            if (message.optString("id").equals(messageId))
            {
                return message;
            }
        }
        return null;
    }

    private void inboxChanged()
    {
        if (inboxListener != null)
        {
            inboxListener.inboxMessagesDidUpdate();
        }
    }
}
