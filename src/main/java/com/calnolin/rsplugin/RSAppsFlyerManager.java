/*
 * Connects Unity to the AppsFlyer SDK. The static InitialiseAppsFlyer registers a conversion
 * listener and initialises the SDK with the dev key from resources. InvokeNativeMethod handles
 * Unity commands that start a session, set consent and log events. SetCustomerID, TrackEvent and
 * TrackEventWithName each do nothing until the initialize command has set isSessionStarted.
 * Conversion data is kept in static fields, so any instance can return it through
 * FetchDataFromNative, and the first payload is also pushed to Unity. Attribution whose af_dp
 * contains "appLaunch" opens that deep link and messages GameDelegate in Unity.
 */
package com.calnolin.rsplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.calnolin.rsbuildconfig.R;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RSAppsFlyerManager extends RSPlugin {

	public static String AppsFlyerDevKey;
	public int sdkMode;

	String kRSS_Native_DoAppsFlyerInitialize = "kDoAppsFlyerInitialize";
	String kRSS_Native_DoAppsFlyerStartSession = "kDoAppsFlyerStartSession";
	String kRSS_Native_DoAppsFlyerStopSession = "kDoAppsFlyerStopSession";
	String kRSS_Native_DoAppsFlyerTrackEventWithName = "kDoAppsFlyerTrackEventWithName";
	String kRSS_Native_DoAppsFlyerSetCustomerId =  "kDoAppsFlyerSetCustomerId";

	String kRSS_Native_AppsFlyerAttributeChanged = "kAppsFlyerAttributeChanged";
	String kRSS_Native_AppsFlyerAttributeUpdated = "kAppsFlyerAttributeUpdated";
	String kRSS_Native_AppsFlyerGetUID = "kAppsFlyerGetUID";
	String kRSS_Native_AppsFlyerGetAttribution = "kAppsFlyerGetAttribution";
	String kRSS_Native_EnableGDPRDataCollection = "kEnableGDPRDataCollection";
	
	public String userId;
	public String blobId;
	public boolean isSessionStarted = false;
	public static boolean afInstallTriggerEnabled = false;
	public static boolean conversionTriggered = false;
	public static Map<String, Object> attributionData;

	public static void InitialiseAppsFlyer(Context context) {
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

			@Override
			public void onConversionDataFail(String errorMessage) {
			}

			@Override
			public void onConversionDataSuccess(final Map<String, Object> conversionData) {
			
				// This is stored before the first-time check, so attributionData always holds the
				// latest conversion payload even though only the first payload is forwarded to
				// Unity.
				attributionData = conversionData;
				if (conversionTriggered == true) {
				}  else {
					// conversionTriggered is static, so only the first onConversionDataSuccess in
					// the process sends kAppsFlyerAttributeChanged; later calls only refresh
					// attributionData.
					conversionTriggered = true;
					JSONObject conversionDataJsonObject = new JSONObject();
					for (String key : conversionData.keySet()) {
						try {
							conversionDataJsonObject.put(key, conversionData.get(key));
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}

					// A new instance is built here because this listener lives in a static method
					// with no manager instance in scope.
					RSAppsFlyerManager manager = new RSAppsFlyerManager();
					Map<String, Object> dictionary = new HashMap<String, Object>();
					dictionary.put("data", conversionDataJsonObject);
					// The callback JSON has the form {"data": {conversion keys}, "sessionStarted":
					// true}; sessionStarted is true here whatever isSessionStarted holds.
					dictionary.put("sessionStarted", true);
					JSONObject json = new JSONObject();
					for (String key : dictionary.keySet()) {
						try {
							json.put(key, dictionary.get(key));
						} catch (JSONException e) {
							throw new RuntimeException(e);
						}
					}

					manager.InvokeNativeCallback(manager.kRSS_Native_AppsFlyerAttributeChanged, json);
					if ( afInstallTriggerEnabled == true && conversionData.get("af_dp") != null && conversionData.get("af_dp").toString().contains("appLaunch")) {
						String deeplinkData = conversionData.get("af_dp").toString() + "?data=" + conversionData.get("data");
						Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkData));
						UnityPlayer.currentActivity.startActivity(deeplinkIntent);
						UnityPlayer.UnitySendMessage("GameDelegate", "AppLaunchWithOpenUrl", "");
					}
				}
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {

				// App-open attribution skips the afInstallTriggerEnabled check but builds the URL
				// the same way as the install path.
				if (attributionData.get("af_dp") != null && attributionData.get("af_dp").contains("appLaunch")) {
					String deeplinkData = attributionData.get("af_dp") + "?data=" + attributionData.get("data");
					Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkData));
					UnityPlayer.currentActivity.startActivity(deeplinkIntent);
					UnityPlayer.UnitySendMessage("GameDelegate", "AppLaunchWithOpenUrl", "");
				}
			}

			@Override
			public void onAttributionFailure(final String errorMessage) {
			}
		};

		String devKey = context.getResources().getString(R.string.appsflyer_dev_key);

		// An empty dev key resource skips SDK initialisation entirely; StartSession repeats this
		// check.
		if(devKey.isEmpty()) {
			return;
		}

		AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
		
		// The SDK holds back its launch reporting until a customer user ID is supplied, which
		// SetCustomerID does through setCustomerIdAndLogSession during StartSession.
		AppsFlyerLib.getInstance().waitForCustomerUserId(true);
	}

	@Override
	public void init() {
		
	}

	@Override
	public void InvokeNativeMethod(String method, String parameter) {
	
		try
		{
			// The parameter needs keys AppsFlyerDevKey, blobId, SdkMode and
			// isInstallTriggerEnabled. A missing key throws before StartSession, so no session
			// starts. Only the value 1 enables the install deep link.
			if(method.equals(kRSS_Native_DoAppsFlyerInitialize)) {
				JSONObject json = new JSONObject(parameter);
				AppsFlyerDevKey = json.getString("AppsFlyerDevKey");
				blobId = json.getString("blobId");

				sdkMode = json.getInt("SdkMode");

				int installMode = json.getInt("isInstallTriggerEnabled");
				afInstallTriggerEnabled = installMode == 1;

				StartSession();
			}

			 // A status of 1 selects GDPR consent; any other value selects non-GDPR consent.
			 if(method.equals(kRSS_Native_EnableGDPRDataCollection)) {
                JSONObject json = new JSONObject(parameter);
                int mode = json.getInt("status");
                boolean isGDPRUser = mode == 1;
				EnableGDPRDataCollection(isGDPRUser);
			}

			if(method.equals(kRSS_Native_DoAppsFlyerStartSession)) {
				// The session is started by the initialize call.
			}

			if(method.equals(kRSS_Native_DoAppsFlyerStopSession)) {
				StopSession();
			}
			
			// Events are dropped until a session has started. All ten string keys must be present;
			// if one is missing, the call throws into the catch and nothing is logged.
			if(method.equals(kRSS_Native_DoAppsFlyerTrackEventWithName) && isSessionStarted == true) {
				JSONObject json = new JSONObject(parameter);
				TrackEventWithName(
					json.getString("AppsFlyerEventName"),
					json.getString("level"),
					json.getString("monetizationFactor"),
					json.getString("vipTier"),
					json.getString("coin"),
					json.getString("joinDate"),
					json.getString("sessionId"),
					json.getString("isPropertyNear"),
					json.getString("blobId"),
					json.getString("packName")
				);
			}
		} catch(Exception e)  {
			e.printStackTrace();
		}
		
	}

	@Override
	public String FetchDataFromNative(String method, String parameter) {
		String returnParameter = "";

		// Attribution comes back as Map.toString, for example {af_status=Organic}, not as JSON.
		// The result is empty before any conversion data arrives and for unknown method names.
		if(method.equals(kRSS_Native_AppsFlyerGetUID) == true) {
			returnParameter = RSGetAppsFlyerUID();
		} else if(method.equals(kRSS_Native_AppsFlyerGetAttribution) == true ) {

			if (attributionData != null) {
				returnParameter = attributionData.toString();
			}

		}else {
			returnParameter = "";
		}

		return returnParameter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void Destroy() {
	}

	public void StartSession() {

		// The flag is set before the UI-thread task runs, so SetCustomerID inside that task passes
		// its guard. If the dev key turns out empty, the flag is reset to false, but only after
		// SetCustomerID has already run.
		isSessionStarted = true; 

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(sdkMode == 0) {
					AppsFlyerLib.getInstance().setMinTimeBetweenSessions(200);
				} else {
					AppsFlyerLib.getInstance().setMinTimeBetweenSessions(200);
				}

				SetCustomerID(blobId);
				String devKey = activity.getApplicationContext().getResources().getString(R.string.appsflyer_dev_key);

				if(devKey.isEmpty()) {
					isSessionStarted = false;
					return;
				}
			
				// The session starts with the application context. Success and error results are
				// ignored, so Unity gets no session callback.
				AppsFlyerLib.getInstance().start(activity.getApplicationContext(), devKey, 
				new AppsFlyerRequestListener() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(int i, String s) {
					}
				});
			}
		});
	}

	public void StopSession() {
	}

	public void SetCustomerID(String id) {
		if(isSessionStarted == false ) {
			return;
		}
			AppsFlyerLib.getInstance().setCustomerIdAndLogSession(id, UnityPlayer.currentActivity.getApplicationContext());
	}

	public void TrackEvent(String event) {
		Activity activity = UnityPlayer.currentActivity;

		if(isSessionStarted == false ) {
			return;
		}

		Map<String, Object> eventValue = new HashMap<String, Object>();
		AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(),event, eventValue);
	}

	public void TrackEventWithName(String event, 
    	String level,
    	String monetizationFactor,
    	String vipTier,
    	String coin,
    	String joinDate,
    	String sessionId,
    	String isPropertyNear,
    	String blobId,
    	String pack
	) {
		
		Activity activity = UnityPlayer.currentActivity;

		if(isSessionStarted == false ) {
			return;
		}

		// Nine values go under af_-prefixed keys, while the event name is passed to logEvent on
		// its own; all values stay strings as received.
		Map<String, Object> eventValue = new HashMap<String, Object>();
		eventValue.put("af_pack_name", pack);
		eventValue.put("af_level", level);
		eventValue.put("af_monetization_factor", monetizationFactor);
		eventValue.put("af_vip_tier", vipTier);
		eventValue.put("af_coin_balance", coin);
		eventValue.put("af_join_date", joinDate);
		eventValue.put("af_session_id", sessionId);
		eventValue.put("af_propertyisnear", isPropertyNear);
		eventValue.put("af_blob_id", blobId);

		AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), event, eventValue);
	}

	/**
	 * Unlike the kAppsFlyerGetAttribution path, this returns attributionData as a JSON object
	 * string, or empty when no data has arrived.
	 */
	public String RSGetAppsFlyerAtributionParameter(int parameterCode) {
		if (attributionData == null) {
			return "";
		} else {
			String deeplinkData = "";
			JSONObject objAttributionData = new JSONObject(); 
			try {
				for (String key : attributionData.keySet()) {
					objAttributionData.put(key, attributionData.get(key));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			deeplinkData = objAttributionData.toString();

		return deeplinkData;
		}
	}

	public String RSGetAppsFlyerUID() {
		final Activity activity = UnityPlayer.currentActivity;
		return AppsFlyerLib.getInstance().getAppsFlyerUID(activity.getApplicationContext()).toString();
	}

	/**
	 * Consent is applied on the UI thread, after this returns; forGDPRUser(true, true) grants both
	 * data-usage and ad-personalisation consent.
	 */
	public static void EnableGDPRDataCollection(final boolean status) {

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(status) {
					AppsFlyerConsent afc = AppsFlyerConsent.forGDPRUser(true, true);
                    AppsFlyerLib.getInstance().setConsentData(afc);
				} else {
					AppsFlyerConsent afc = AppsFlyerConsent.forNonGDPRUser();
                    AppsFlyerLib.getInstance().setConsentData(afc);
				}
			}
		});
	}
}
