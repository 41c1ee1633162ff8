/*
 * Bridges string-named commands from the calling side to the CleverTap SDK and sends results back
 * through InvokeNativeCallback. InitializeWithApplication obtains the default SDK instance and
 * registers this object as the inbox listener; nearly every other method calls that instance, so
 * it must run first. InvokeNativeMethod routes commands that return nothing, such as profile
 * attributes, events and inbox actions, while FetchDataFromNative returns JSON text at once. Inbox
 * lists are delivered later: a fetch request and each SDK inbox update both send the full message
 * list under the fetch name, and inbox clicks or ReadMessage open a message's URL through a view
 * intent.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.InboxMessageListener;
import com.clevertap.android.sdk.PushPermissionResponseListener;
import com.clevertap.android.sdk.inbox.CTInboxMessage;
import com.clevertap.android.sdk.inbox.CTInboxMessageContent;
import com.clevertap.android.sdk.pushnotification.fcm.CTFcmMessageHandler;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleverTapManager extends RSPlugin implements CTInboxListener, InboxMessageListener, PushPermissionResponseListener {
  /**
   * Assigned only in InitializeWithApplication, so it is null until then, or if the SDK gives no
   * default instance.
   */
  CleverTapAPI clevertapDefaultInstance;
  String kRSS_Native_CT_Initialize       = "kCT_Initialize";
  String kRSS_Native_CT_SetUserIdentifier    = "kCT_SetUserIdentifier";
  String kRSS_Native_CT_SetUserAttribute     = "kCT_SetUserAttribute";
  String kRSS_Native_CT_SetUserAttributeWithNumber     = "kCT_SetUserAttributeWithNumber";
  String kRSS_Native_CT_SetUserAttributeWithFloat        = "kCT_SetUserAttributeWithFloat";
  String kRSS_Native_CT_SetUserAttributeWithBool         = "kCT_SetUserAttributeWithBool";
  String kRSS_Native_CT_SetUserAttributeDateWithTimeStamp         = "kCT_SetUserAttributeDateWithTimeStamp";
  String kRSS_Native_CT_LogCustomEvent   = "kCT_LogCustomEvent";
  String kRSS_Native_CT_LogCustomEventWithDictionary = "kCT_LogCustomEventWithDictionary";
  String kRSS_Native_CT_FetchInboxMessages = "kCT_FetchInboxMessages";

  String kRSS_Native_CT_ForceContentUpdate = "kCT_ForceContentUpdate";
  String kRSS_Native_CT_GetUnreadMessageCount = "kCT_GetUnreadMessageCount";
  String kRSS_Native_CT_ReadMessage      = "kCT_ReadMessage";
  String kRSS_Native_CT_RemoveExpiredMessages = "kCT_RemoveExpiredMessages";

  String kCT_ClearUserContent = "kCT_ClearUserContent";

  String kCT_ShowPushPermission = "kCT_ShowPushPermission";

  String kCT_GetCleverTapId = "kCT_GetCleverTapId";

  /**
   * Registers for push-permission answers only when the SDK instance exists; onDestroy undoes this
   * with the same null check.
   */
  public void onCreate() {
    if(clevertapDefaultInstance != null)
      clevertapDefaultInstance.registerPushPermissionNotificationResponseListener(this);
  }

  public void onDestroy() {
    if(clevertapDefaultInstance != null)
      clevertapDefaultInstance.unregisterPushPermissionNotificationResponseListener(this);
  }

  public void Initialize() {
  }

  @Override
  public void init() {
  }

  @Override
  public void InvokeNativeMethod(String methodName, String params) {
    try {
      // Parameters are either a plain string (identifier, event name, message ID) or JSON with
      // "key" and "value"; e.g. the float command with {"key":"k","value":2.5} calls
      // SetCustomAttributeWithFloat("k", 2.5f). Unknown names do nothing, and the unread-count and
      // ID names are answered only by FetchDataFromNative.
      if(methodName.equals(kRSS_Native_CT_Initialize)){
        // Initialize has an empty body; the SDK setup happens in InitializeWithApplication.
        Initialize();
      } else if(methodName.equals(kRSS_Native_CT_SetUserIdentifier)){
        SetUserIdentifier(params);
      } else if(methodName.equals(kRSS_Native_CT_SetUserAttribute)){
        JSONObject jsonObject = new JSONObject(params);
        SetCustomStringAttribute(jsonObject.getString("key"), jsonObject.getString("value"));
      } else if(methodName.equals(kRSS_Native_CT_SetUserAttributeWithNumber)){
        JSONObject jsonObject = new JSONObject(params);
        // getLong truncates a fractional JSON number, so 3.9 arrives as 3.
        SetCustomAttributeWithNumber(jsonObject.getString("key"), jsonObject.getLong("value"));
      } else if(methodName.equals(kRSS_Native_CT_SetUserAttributeWithFloat)){
        JSONObject jsonObject = new JSONObject(params);
        SetCustomAttributeWithFloat(jsonObject.getString("key"), (float) jsonObject.getDouble("value"));
      } else if(methodName.equals(kRSS_Native_CT_SetUserAttributeWithBool)){
        JSONObject jsonObject = new JSONObject(params);
        SetCustomAttributeWithBool(jsonObject.getString("key"), jsonObject.getBoolean("value"));
      } else if(methodName.equals(kRSS_Native_CT_SetUserAttributeDateWithTimeStamp)){
        JSONObject jsonObject = new JSONObject(params);
        SetCustomAttributeDateWithNumber(jsonObject.getString("key"), jsonObject.getLong("value"));
      } else if(methodName.equals(kRSS_Native_CT_LogCustomEvent)){
        LogCustomEvent(params);
      } else if(methodName.equals(kRSS_Native_CT_LogCustomEventWithDictionary)){
        JSONObject jsonObject = new JSONObject(params);
        String eventName = jsonObject.getString("eventName");
        JSONObject jsonAttributes = jsonObject.getJSONObject("attributes");
        // Each attribute value is copied as JSON parsing produced it: a string, number, boolean,
        // or nested JSONObject or JSONArray.
        HashMap<String, Object> attributes = new HashMap<>();
        Iterator<String> keysItr = jsonAttributes.keys();
        while (keysItr.hasNext()) {
          String key = keysItr.next();
          Object value = jsonAttributes.get(key);
          attributes.put(key, value);
        }
        LogCustomEventWithDictionary(eventName, attributes);
      } else if(methodName.equals(kRSS_Native_CT_FetchInboxMessages)){
        GetInboxMessages();
      } else if(methodName.equals(kRSS_Native_CT_ForceContentUpdate)){
        // method not implemented on Android
        ForceContentUpdate();
      } else if(methodName.equals(kRSS_Native_CT_ReadMessage)){
        ReadMessage(params);
      }  else if(methodName.equals(kRSS_Native_CT_RemoveExpiredMessages)){
        RemoveExpiredMessages();
      } else if(methodName.equals(kCT_ClearUserContent)){
        ClearUserContent();
      } else if(methodName.equals(kCT_ShowPushPermission)){
        ShowPushPermission();
      }

    } catch (JSONException e) {
      // A malformed or incomplete JSON parameter ends only this command with a printed stack
      // trace; other runtime exceptions reach the caller.
      e.printStackTrace();
    } catch (ParseException e) {
      e.printStackTrace();
    }

  }

  public void ClearUserContent(){
    // method not implemented in Android
  }

  public void ForceContentUpdate(){

  }

  @Override
  public String FetchDataFromNative(String methodName, String params) {
    // Results are JSON text, e.g. {"messageCount":3}; any other method name returns an empty
    // string.
    if(methodName.equals(kRSS_Native_CT_GetUnreadMessageCount)){
      return GetUnreadMessageCount().toString();
    } else if(methodName.equals(kCT_GetCleverTapId)) {
      return GetCleverTapId().toString();
    }
    return "";
  }

  @Override
  public void InitializeWithApplication(Application application) {
    // When no default instance is returned, listener setup is skipped and the field stays null for
    // later calls.
    clevertapDefaultInstance = CleverTapAPI.getDefaultInstance(application);
    if (clevertapDefaultInstance != null) {
      clevertapDefaultInstance.setCTNotificationInboxListener(this);
      clevertapDefaultInstance.initializeInbox();
    }
  }
  @Override
  public void Destroy() {

  }

  public void SetUserIdentifier(String identifier){
    // The identifier goes under both "Identity" and "user_id", and onUserLogin receives the
    // current CleverTap ID along with the profile.
    HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
    profileUpdate.put("Identity", identifier);
    String cleverTapID = clevertapDefaultInstance.getCleverTapID();
    profileUpdate.put("user_id", identifier);


    clevertapDefaultInstance.onUserLogin(profileUpdate, cleverTapID);
  }

  public void LogCustomEvent(String eventName) {
    clevertapDefaultInstance.pushEvent(eventName);
  }

  public void LogCustomEventWithDictionary(String eventName, HashMap<String, Object> params) {
    clevertapDefaultInstance.pushEvent(eventName, params);
  }

  /**
   * Each attribute setter pushes a one-entry profile map holding only that key; the setters differ
   * only in the boxed type of the value.
   */
  public void SetCustomStringAttribute(String key, String attribute) {
    HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
    profileUpdate.put(key, attribute);
    clevertapDefaultInstance.pushProfile(profileUpdate);
  }

  public void SetCustomAttributeWithNumber(String key, long attribute) {
    HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
    profileUpdate.put(key, attribute);
    clevertapDefaultInstance.pushProfile(profileUpdate);
  }

  public void SetCustomAttributeWithFloat(String key, float attribute) {
    HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
    profileUpdate.put(key, attribute);
    clevertapDefaultInstance.pushProfile(profileUpdate);
  }

  public void SetCustomAttributeWithBool(String key, boolean attribute) {
    HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
    profileUpdate.put(key, attribute);
    clevertapDefaultInstance.pushProfile(profileUpdate);
  }

  /**
   * unixTime is in seconds and becomes milliseconds, e.g. 1000 becomes 1,000,000 ms. The Date
   * pushed to the profile is the one parsed back from that instant's "yyyy-MM-dd HH:mm:ss" text,
   * using the same pattern and the default time zone both ways.
   */
  public void SetCustomAttributeDateWithNumber(String key, long unixTime) throws ParseException {
    String pattern = "yyyy-MM-dd HH:mm:ss";
    SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
    Date date = new Date(unixTime * 1000);
    String dateStr = dateFormat.format(date);

    Date dateValue = new SimpleDateFormat(pattern, Locale.US).parse(dateStr);

    HashMap<String, Object> profileUpdate = new HashMap<String, Object>();
    profileUpdate.put(key, dateValue);
    clevertapDefaultInstance.pushProfile(profileUpdate);
  }

  /**
   * The count is wrapped as {"messageCount": n}; a failed put is printed and leaves the object
   * empty.
   */
  public JSONObject GetUnreadMessageCount() {
    int unreadMessageCount = clevertapDefaultInstance.getInboxMessageUnreadCount();
    JSONObject json = new JSONObject();
    try {
      json.put("messageCount", unreadMessageCount);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  public JSONObject GetCleverTapId() {
    String cleverTapId = clevertapDefaultInstance.getCleverTapID();
    JSONObject json = new JSONObject();
    try {
      json.put("cleverTapId", cleverTapId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void ReadMessage(String messageId){
    // The message is marked read and both a viewed and a clicked event are recorded; then
    // messageDidSelect gets button index -1, which selects the message's own link rather than a
    // button's.
    clevertapDefaultInstance.markReadInboxMessage(messageId);
    clevertapDefaultInstance.pushInboxNotificationViewedEvent(messageId);
    clevertapDefaultInstance.pushInboxNotificationClickedEvent(messageId);

    // for open url
    messageDidSelect(0, -1, messageId);
  }

  public void GetInboxMessages() {
    JSONArray jsonArray = new JSONArray();

    // Only the first content item of each message supplies title, subtitle and image, and
    // deliveryTimestamp is getDate() unchanged; a message that fails to serialise is skipped while
    // the rest are still sent.
    ArrayList<CTInboxMessage> inboxMessages = clevertapDefaultInstance.getAllInboxMessages();
    for (CTInboxMessage msg : inboxMessages) {
      try {
        JSONObject json = new JSONObject();
        json.put("messageId",  msg.getMessageId());
        json.put("title",  msg.getInboxMessageContents().get(0).getTitle());
        json.put("subtitle",  msg.getInboxMessageContents().get(0).getMessage());
        json.put("imageFilePath",  msg.getInboxMessageContents().get(0).getMedia());
        json.put("isRead",  msg.isRead());
        json.put("deliveryTimestamp", msg.getDate());

        jsonArray.put(json);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    // The list returns through the callback under the fetch command's name, not as a return value,
    // and the whole inbox is sent each time.
    InvokeNativeCallback(kRSS_Native_CT_FetchInboxMessages, jsonArray);
  }

  public void RemoveExpiredMessages() {
    // removes the Expired Messages from the In-App Inbox
    ArrayList<CTInboxMessage> inboxMessages = clevertapDefaultInstance.getAllInboxMessages();
    for (CTInboxMessage msg : inboxMessages) {
      // An expiry of 0 is skipped; other values are read as epoch seconds.
      if (msg.getExpires() != 0) {
        String pattern = "yyyy-MM-dd HH:mm:ss";

        // Format the expiry (epoch seconds) as a date string with the pattern, then parse it back
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getDefault());
        String expires = dateFormat.format(new Date(msg.getExpires() * 1000));
        try {
          // Parsing the formatted text back gives the expiry instant again, e.g. 100 s becomes
          // 100,000 ms, which is earlier than the current time, so that message is deleted.
          Date date = dateFormat.parse(expires);

          // Create a calendar object and set its time to the date in the incoming date string
          Calendar calendar = Calendar.getInstance();
          calendar.setTime(date);

          // Check if the date has passed
          long currentTimeMillis = System.currentTimeMillis();
          if (calendar.getTimeInMillis() < currentTimeMillis) {
            // date has passed, delete this inbox message
            clevertapDefaultInstance.deleteInboxMessage(msg.getMessageId());
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void ShowPushPermission(){
    // Nothing is returned here; the user's answer arrives through onPushPermissionResponse once
    // onCreate has registered this object.
    clevertapDefaultInstance.promptForPushPermission(true);
  }

  @Override
  public void onPushPermissionResponse(boolean accepted) {
    // handle the push notification response
    if(accepted){
      // status is sent as the string "true" or "false", not a JSON boolean, under the
      // kCT_ShowPushPermission name.
      JSONObject json = new JSONObject();
      try {
        json.put("status", "true");
      } catch (JSONException e) {
          throw new RuntimeException(e);
      }

      InvokeNativeCallback(kCT_ShowPushPermission, json);
    } else {
      JSONObject json = new JSONObject();
      try {
        json.put("status", "false");
      } catch (JSONException e) {
          throw new RuntimeException(e);
      }

      InvokeNativeCallback(kCT_ShowPushPermission, json);
    }
  }

  @Override
  public void inboxDidInitialize() {
  }

  @Override
  public void inboxMessagesDidUpdate() {
    // Each inbox change reported by the SDK pushes the full current list to the caller unprompted,
    // exactly as an explicit fetch does.
    GetInboxMessages();
  }

  @Override
  public void onInboxItemClicked(CTInboxMessage message, int contentPageIndex, int buttonClickedIndex) {
    // The whole inbox is scanned, and a URL is opened only for messages whose ID matches the
    // clicked one.
    ArrayList<CTInboxMessage> inboxMessages = clevertapDefaultInstance.getAllInboxMessages();
    for (CTInboxMessage msg : inboxMessages) {
      String url = null;

      // Only the clicked message's own URL opens; a button click opens none, as in messageDidSelect.
      if(buttonClickedIndex < 0 && msg.getMessageId().equals(message.getMessageId()))
        url = msg.getInboxMessageContents().get(0).getActionUrl();


      if(url != null){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse (url));
        try {
          // A URL that no installed app can open, or a missing current activity, throws here and
          // is ignored, so the loop carries on.
          UnityPlayer.currentActivity.startActivity(intent);
        } catch (Exception e){

        }
      }
    }
  }

  public void  messageDidSelect(int contentPageIndex, int buttonClickedIndex, String messageId) {
    ArrayList<CTInboxMessage> inboxMessages = clevertapDefaultInstance.getAllInboxMessages();
    for (CTInboxMessage msg : inboxMessages) {
      String url = null;
      // For the matching message with a negative button index the action URL is used; if it is
      // null, the URL of the first entry in the content's links is tried, and any failure there
      // leaves url null.
      if(messageId.equals(msg.getMessageId())){
        if(buttonClickedIndex < 0){
          url = msg.getInboxMessageContents().get(0).getActionUrl();

          if(url == null){
            try{
              if(msg.getInboxMessageContents().get(0).getLinks() != null){
                JSONObject clickUrl = (JSONObject) msg.getInboxMessageContents().get(0).getLinks().get(0);
                url = msg.getInboxMessageContents().get(0).getLinkUrl(clickUrl);
              }
            } catch (Exception e){}
          }
        }
      }


      if(url != null){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse (url));
        try {
          UnityPlayer.currentActivity.startActivity(intent);
        } catch (Exception e){

        }
      }
    }
  }

  public void RegisterPushToken(String token){
    // Passes the Firebase token to the SDK instance, so this needs InitializeWithApplication to
    // have run.
    clevertapDefaultInstance.pushFcmRegistrationId(token, true);
  }

  public static void onMessageReceived(RemoteMessage message, Context context) {
    // Static, so it works without an initialised manager: a new handler builds the notification
    // from the incoming Firebase message and the given context.
    CTFcmMessageHandler cTFcmMessageHandler = new CTFcmMessageHandler();
    cTFcmMessageHandler.createNotification(context, message);
  }

}
