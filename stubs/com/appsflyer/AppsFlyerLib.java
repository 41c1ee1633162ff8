// Stand-in for AppsFlyer's AppsFlyerLib (an attribution service that can't be had here): keeps the
// key, listener, customer id, consent and logged events; start answers onSuccess for the key given
// to init, else onError. Conversion data comes from the host through conversionListener.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib
{
    private static AppsFlyerLib instance;

    public String devKey;
    public AppsFlyerConversionListener conversionListener;
    public boolean waitForCustomerUserId;
    public int minTimeBetweenSessions;
    public String customerUserId;
    public AppsFlyerConsent consent;
    public boolean started;
    public final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();

    public static AppsFlyerLib getInstance()
    {
        if (instance == null)
        {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context)
    {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void waitForCustomerUserId(boolean wait)
    {
        waitForCustomerUserId = wait;
    }

    public void setMinTimeBetweenSessions(int seconds)
    {
        minTimeBetweenSessions = seconds;
    }

    /**
     * Only stores the id and logs no session, unlike AppsFlyer, which also starts a session for
     * that customer id.
     */
    public void setCustomerIdAndLogSession(String id, Context context)
    {
        customerUserId = id;
    }

    /**
     * The outcome comes only from comparing the key with the one given to init, with error code 0
     * on a mismatch; AppsFlyer reports the outcome of its launch request to its servers.
     */
    public void start(Context context, String key, AppsFlyerRequestListener listener)
    {
        started = key != null && key.equals(devKey);
        if (started)
        {
            listener.onSuccess();
        }
        else
        {
            listener.onError(0, "dev key does not match init");
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues)
    {
        events.add(new Pair<>(eventName, eventValues));
    }

    public void setConsentData(AppsFlyerConsent consent)
    {
        this.consent = consent;
    }

    public String getAppsFlyerUID(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        if (!preferences.contains("uid"))
        {
            preferences.edit().putString("uid", UUID.randomUUID().toString()).commit();
        }
        return preferences.getString("uid", "");
    }
}
