// Stand-in for Play services' AdvertisingIdClient: an advertising id made once per install,
// limit-ad-tracking off.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * This stub stores its own random UUID for each app and never reports limited tracking, whereas
 * Play services reads the device-wide advertising id.
 */
public class AdvertisingIdClient
{
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        SharedPreferences preferences = context.getSharedPreferences("advertising", Context.MODE_PRIVATE);
        if (!preferences.contains("id"))
        {
            preferences.edit().putString("id", UUID.randomUUID().toString()).commit();
        }
        return new Info(preferences.getString("id", ""), false);
    }

    public static final class Info
    {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking)
        {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return limitAdTracking;
        }
    }
}
