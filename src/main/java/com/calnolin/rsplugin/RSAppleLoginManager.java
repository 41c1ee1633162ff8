/*
 * Bridges Apple sign-in between Unity and Android. String method names arriving through
 * InvokeNativeMethod start a login or a logout, and each outcome goes back to Unity as JSON
 * through InvokeNativeCallback under a matching callback name. Login state lives in appleLoginID
 * and isSignIn. init seeds that state from the private "LoginPreferences" store, and DoAppleLogout
 * clears it along with the stored entry. DoAppleLogin only launches AppleLoginActivity;
 * OnAppleLoginSuccess and OnAppleLoginFailed report results when called.
 */
package com.calnolin.rsplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class RSAppleLoginManager extends RSPlugin {
	
	public String userId;
	public String profilePicUrl;
	public boolean isSignIn;

	public String clientId;
	public String redirectUrl;

	/*New Apple login*/
	String kRSS_Native_DoAppleLogin = "kDoAppleLogin";
	String kRSS_Native_DoAppleLoginInit = "kDoAppleLoginInit";

	String kRSS_Native_DoAppleLoginSuccess = "kDoAppleLoginSuccess";
	String kRSS_Native_DoAppleLoginFail = "kDoAppleLoginFail";
	String kRSS_Native_DoAppleLogout = "kDoAppleLogout";
	String kRSS_Native_DoAppleLogoutSuccess = "kDoAppleLogoutSuccess";

	String appleLoginID = "";
	public String email = "";

	public final String loginPreferences = "LoginPreferences";
	public final String apple_LoginID = "appleLoginID";

	@Override
	public void init() {
		
		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(loginPreferences, Context.MODE_PRIVATE);
		appleLoginID = preferences.getString(apple_LoginID, "");

		// An empty stored ID leaves isSignIn at its default false; any non-empty stored value
		// marks the user signed in without a network check.
		if(!appleLoginID.equals("")) {
			isSignIn = true;
		}

		JSONObject json = new JSONObject();
		try {
		    json.put("userId", appleLoginID);
			json.put("isLoggedIn", isSignIn);
		} catch (JSONException e) {
		    e.printStackTrace();
		}

		InvokeNativeCallback(kRSS_Native_DoAppleLoginInit, json);
	}

	@Override
	public void Destroy() {
	}

	@Override
	public void InvokeNativeMethod(String method, String parameter) {
		try {
			// The parameter must be JSON with string keys ClientId and RedirectUrl. A missing key
			// or bad JSON throws, and the catch below only logs it, so Unity gets no callback.
			// Unknown method names are ignored.
			if(method.equals(kRSS_Native_DoAppleLogin)) {
				JSONObject json = new JSONObject(parameter);
				String cId = json.getString("ClientId");
				String rUrl = json.getString("RedirectUrl");
				DoAppleLogin(cId, rUrl);
			} else if(method.equals(kRSS_Native_DoAppleLogout)) {
				DoAppleLogout();
			}			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String FetchDataFromNative(String method, String parameter) {
		return "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void OnAppleLoginSuccess() {
		
		JSONObject json = new JSONObject();
		try {
		    json.put("userId", appleLoginID);
			json.put("isLoggedIn", isSignIn);
			// A null email becomes empty so the payload always carries an email key; with a null
			// value, JSONObject.put would drop the key.
			if(email == null) {
				email = "";
			}
			json.put("email", email);
		} catch (JSONException e) {
		    e.printStackTrace();
		}

		InvokeNativeCallback(kRSS_Native_DoAppleLoginSuccess, json);
	}

	public void OnAppleLoginFailed(String errorMessage) {

		JSONObject json = new JSONObject();
		try {
			json.put("isLoggedIn", isSignIn);
			json.put("error", errorMessage);
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_DoAppleLoginFail, json);
	}

	public void DoAppleLogin(String cId, String rUrl) {
	 	// The launch is posted to the UI thread, so this returns before the sign-in screen opens.
	 	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
        public void run() {
			Intent intent = new Intent(UnityPlayer.currentActivity, AppleLoginActivity.class);
			intent.putExtra("pluginName", pluginName);
			intent.putExtra("clientId", cId);
			intent.putExtra("redirectUrl", rUrl);
			UnityPlayer.currentActivity.startActivity(intent);
			}
		});
	}

	public void DoAppleLogout() {
		email = "";
		isSignIn = false;
		appleLoginID = "";
		// Clearing the stored login ID from Preferences
		SharedPreferences preferences = UnityPlayer.currentActivity.getSharedPreferences(loginPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so a later init reads no ID and reports signed out.
		editor.remove(apple_LoginID);
		editor.commit();

		JSONObject json = new JSONObject();
		try {
		    json.put("isLoggedIn", isSignIn);
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_DoAppleLogoutSuccess, json);
	}
}
