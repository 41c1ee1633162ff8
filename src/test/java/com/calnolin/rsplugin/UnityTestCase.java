/*
 * Base for Robolectric tests of the plug-ins: it builds and starts the game activity, runs the
 * main looper, and reads the log lines tagged Unity. One read cursor is shared by unity(),
 * callbacks() and callback(), so each read returns only messages logged after the previous read.
 * The log is cleared before each test, and JUnit makes a new instance per test, so the cursor and
 * the log both start empty. After each test, resetProcessState puts back the static state of the
 * plug-ins, the manager and the stubbed libraries so that no test sees another's leftovers.
 * RecordingPlugin records what the manager forwards to it.
 */
package com.calnolin.rsplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.calnolin.rsjavalib.RSActivity;
import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts the game as Android and Unity do, and reads what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestCase
{
    /**
     * Messages are logged as "object.method message"; this prefix selects those sent to
     * GameDelegate's PluginCallBack, whose message is a JSON object with a method and an optional
     * data.
     */
    private static final String PLUGIN_CALLBACK = "GameDelegate.PluginCallBack ";

    protected ActivityController<RSActivity> game;
    protected RSActivity activity;
    /**
     * Index into the Unity log of the first unread message.
     */
    private int read;

    @Before
    public void clearLog()
    {
        // ShadowLog is static, so without this clear the read index of a new test would point into
        // an earlier test's messages.
        ShadowLog.clear();
    }

    protected RSActivity startGame()
    {
        // setup() takes the activity through create, start and resume; idle then runs any work
        // those steps posted to the main looper.
        game = Robolectric.buildActivity(RSActivity.class).setup();
        activity = game.get();
        idle();
        return activity;
    }

    protected static RSPluginManager manager()
    {
        return RSPluginManager.getInstance();
    }

    protected static void idle()
    {
        // Runs the tasks queued on the main looper, including ones posted during this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> messages()
    {
        List<String> messages = new ArrayList<>();
        // The whole log is read again on each call; only the read index decides what counts as
        // new.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Everything sent through UnitySendMessage since the last read, as "object.method message". */
    protected List<String> unity()
    {
        List<String> messages = messages();
        // Copied because subList is only a view of the list.
        List<String> unread = new ArrayList<>(messages.subList(read, messages.size()));
        read = messages.size();
        return unread;
    }

    /** The callbacks sent to GameDelegate.PluginCallBack since the last read, as "method data". */
    protected List<String> callbacks() throws JSONException
    {
        List<String> callbacks = new ArrayList<>();
        for (String message : unity())
        {
            if (message.startsWith(PLUGIN_CALLBACK))
            {
                JSONObject json = new JSONObject(message.substring(PLUGIN_CALLBACK.length()));
                // For example, {"method":"kProductPurchasePending","data":"{...}"} becomes
                // "kProductPurchasePending {...}", and a callback without data, such as
                // kCanPurchase, becomes just its method name.
                callbacks.add(json.getString("method") + (json.has("data") ? " " + json.getString("data") : ""));
            }
        }
        return callbacks;
    }

    /** The data of the next unread callback for method, parsed (messages before it are read too); null when none came. */
    protected JSONObject callback(String method) throws JSONException
    {
        List<String> messages = messages();
        while (read < messages.size())
        {
            String message = messages.get(read++);
            // Messages that are not callbacks are skipped but still count as read.
            JSONObject json = message.startsWith(PLUGIN_CALLBACK) ? new JSONObject(message.substring(PLUGIN_CALLBACK.length())) : null;
            if (json != null && json.getString("method").equals(method))
            {
                // The data must be a JSON object in string form; getString throws JSONException
                // when the callback has no data.
                return new JSONObject(json.getString("data"));
            }
        }
        // Reaching here leaves read at the log's end, so the search has consumed every message.
        return null;
    }

    /** A plug-in that writes down what the manager forwards to it. */
    public static class RecordingPlugin extends RSPlugin
    {
        /**
         * Each forwarded call is added in arrival order.
         */
        public final List<String> calls = new ArrayList<>();

        @Override public void init() { calls.add("init"); }
        @Override public void Destroy() { calls.add("Destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode + " " + resultCode); }
        @Override public void InvokeNativeMethod(String name, String data) { calls.add(name + " " + data); }
        /**
         * Nothing is recorded for this call; the returned "name=data" lets a test see what
         * arrived.
         */
        @Override public String FetchDataFromNative(String name, String data) { return name + "=" + data; }
        @Override public void OnStop() { calls.add("stop"); }

        /**
         * Behaves the same, but has a different class name.
         */
        public static class Second extends RecordingPlugin {}
    }

    @After
    public void resetProcessState()
    {
        // Static fields outlive a test in the same process, so each one is set back here to the
        // value a fresh run would have.
        RSPluginManager.instance = null;
        RSShareSheetManager.shareLinkActive = false;
        RSAppsFlyerManager.conversionTriggered = false;
        RSAppsFlyerManager.afInstallTriggerEnabled = false;
        RSAppsFlyerManager.attributionData = null;
        ReflectionHelpers.setStaticField(RSFacebookManager.class, "playingFriendsNextPageString", "");
        ReflectionHelpers.setStaticField(RSFacebookManager.class, "allAppRequest", null);
        ReflectionHelpers.setStaticField(CleverTapAPI.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(AppsFlyerLib.class, "instance", null);
        AccessToken.setCurrentAccessToken(null);
        // Graph requests still queued from this test are dropped.
        ReflectionHelpers.<List<?>>getStaticField(GraphRequest.class, "pending").clear();
        ReflectionHelpers.setStaticField(GoogleSignIn.class, "lastSignedInAccount", null);
        BillingClient.serviceAvailable = true;
        BillingClient.ownedPurchases.clear();
        // Matches the stub's initial outcome, a canceled purchase with state 0.
        BillingClient.setTestPurchaseOutcome(BillingClient.BillingResponseCode.USER_CANCELED, 0);
        // The catalogue is private, so it is reached by reflection.
        ReflectionHelpers.<Map<?, ?>>getStaticField(BillingClient.class, "catalogue").clear();
    }
}
