/*
 * Bridges a Unity game to the Facebook Android SDK: string-keyed calls arrive through
 * InvokeNativeMethod and FetchDataFromNative, and each asynchronous outcome goes back to
 * InvokeNativeCallback as a JSON object with a status flag, labelled by one of the k-prefixed
 * keys. Login or token refresh leads to PopulateUserDetails, which reads the profile and then
 * starts PopulateFriendsDetails. That step may ask for user_friends before
 * PopulatePlayingFriendsDetails pages through /me/friends. Permission sets, the friends list, its
 * completion flag, its paging cursor and the last app-request list are static state shared by
 * these steps, so init must run first. Dialog and login results only arrive once onActivityResult
 * feeds the shared callbackManager.
 */
package com.calnolin.rsplugin;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSFacebookManager extends RSPlugin
{
	/**
	 * Every login and game-request dialog in this class registers on this one manager, so results
	 * reach those callbacks only through onActivityResult.
	 */
	public static CallbackManager callbackManager;
	/**
	 * Grows through addAll in the login, refresh and friends flows and is emptied only by init or
	 * DoFBLogOut, so a recorded permission persists until then.
	 */
	public static HashSet<String> acceptedPermissions;
	/**
	 * A permission placed here by a cancelled prompt keeps PopulateFriendsDetails from prompting
	 * again until logout or a new init.
	 */
	public static HashSet<String> declinedPermissions;
	/**
	 * Holds the JSONObjects of friends from /me/friends, appended page by page and sent whole in
	 * every friends success callback.
	 */
	public static ArrayList<Object> playingFriends;
	public static ArrayList<Object> invitableFriends;

	/**
	 * Once true, PopulatePlayingFriendsDetails answers from playingFriends without a network call;
	 * only init and DoFBLogOut set it back to false.
	 */
	static boolean playingFriendsListComplete;
	static boolean invitableFriendsListComplete;
	/**
	 * The limit is checked after a page is appended, so the list can pass it: at 450 entries
	 * another page is fetched, giving up to 550 before paging stops.
	 */
	private static final int playingFriendsTotalLimit = 500;
	private static final int playingFriendsPageLimit = 100;
	/**
	 * Cursor taken from paging.cursors.after of the last page; empty means the next request starts
	 * at the first page.
	 */
	private static String playingFriendsNextPageString = "";
	/**
	 * Set to the data array of the last /me/apprequests reply and to null after a failed one;
	 * while null, FetchDataFromNative's toString throws and its catch returns the empty string.
	 */
	private static JSONArray allAppRequest;

	/**
	 * These keys are matched against methodName on incoming calls and passed to
	 * InvokeNativeCallback to label results; kSendGift and kRequestGift only label results of
	 * kSendOrRequestGift, and kDoFacebookInit only labels the silent start-up profile result.
	 */
	String kRSFacebookManager = "RSFacebookManager";
	String kRSS_Native_DoFacebookLogin = "kDoFacebookLogin";
	String kRSS_Native_DoFacebookInit = "kDoFacebookInit";
	String kRSS_Native_IsFBPermissionGranted = "kIsFBPermissionGranted";
	String kRSS_Native_IsFBPermissionDeclined = "kIsFBPermissionDeclined";
	String kRSS_Native_InviteFriends = "kInviteFriends";
	String kRSS_Native_PopulateFriendsDetails = "kPopulateFriendsDetails";
	String kRSS_Native_DoFacebookLogout = "kDoFacebookLogout";
	String kRSS_Native_GetAllRequests = "kGetAllRequests";
	String kRSS_Native_DeleteAppRequest = "kDeleteAppRequest";
	String kRSS_Native_GetAppRequestsData= "kGetAppRequestsData";
	String kRSS_Native_RequestGift="kRequestGift";
	String kRSS_Native_SendGift="kSendGift";
    String kRSS_Native_SendOrRequestGift="kSendOrRequestGift";

	String kRSS_Native_DoFacebookGetFriendsList = "kRSS_Native_DoFacebookGetFriendsList";
	String kRSS_Native_GetAccessToken= "kGetAccessToken";

	@Override
	public void init()
	{
		// Recreating every collection here discards anything gathered before, so calling init
		// again acts like a partial logout.
		callbackManager = CallbackManager.Factory.create();
		acceptedPermissions = new HashSet<>();
		declinedPermissions = new HashSet<>();
		playingFriends = new ArrayList<>();
		invitableFriends = new ArrayList<>();
		invitableFriendsListComplete = false;
		playingFriendsListComplete = false;

		// A live token goes straight to a silent profile fetch; otherwise a refresh is tried, and
		// if it fails Unity receives no callback at all.
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token != null && !token.isExpired())
		{
			PopulateUserDetails(true);
		}
		else
		{
			AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
				@Override
				public void OnTokenRefreshed(AccessToken accessToken) {
					PopulateUserDetails(true);
				}

				@Override
				public void OnTokenRefreshFailed(FacebookException e) {
				}
			});
		}
	}

	/**
	 * Dispatch is by exact key match and unknown keys do nothing; any exception, such as a
	 * JSONException from malformed data, is printed and swallowed, so that call produces no
	 * callback.
	 */
	@Override
	public void InvokeNativeMethod(String methodName, String data) {
		try{
			if (methodName.equals(kRSS_Native_DoFacebookLogin))
			{
				DoFBLoginWithPermissions();
			}
			else if (methodName.equals(kRSS_Native_InviteFriends)) {
				// Data must be a JSON object with a title field, whose value becomes the invite
				// message.
				JSONObject dataObject = new JSONObject(data);
				InviteFriends(dataObject.getString("title"));
			}
			else if (methodName.equals(kRSS_Native_PopulateFriendsDetails)) {
				// Only the exact string True lets the friends step prompt for permission; true,
				// False or anything else runs it silently.
				PopulateFriendsDetails(data.equals("True"));
			}
			else if(methodName.equals(kRSS_Native_DoFacebookLogout)){
				DoFBLogOut();
			}
			else if(methodName.equals(kRSS_Native_GetAllRequests)){
				GetAppRequests();
			}
			else if(methodName.equals(kRSS_Native_DeleteAppRequest)){
				DeleteAppRequest(data);
			}
            else if(methodName.equals(kRSS_Native_SendOrRequestGift)){

                // Expected shape is {"title","message","friendsList":[ids],"data":...}, where data
                // is read as a string, parsed again only to get action_type, and passed on
                // unparsed as the request payload.
                JSONObject dataObject = new JSONObject(data);
                String title = dataObject.getString("title");
                String message = dataObject.getString("message");

                JSONArray friendListData = dataObject.getJSONArray("friendsList");
                String requestData = dataObject.getString("data");

                JSONObject requestDataObject = new JSONObject(requestData);
                String actionType = requestDataObject.getString("action_type");

                //convert json array to string array
                List<String> list = new ArrayList<String>();
                // Each entry is read as a string, so ["111","222"] becomes the array {"111","222"}
                // of recipients.
                for (int i = 0; i < friendListData.length(); i++) {
                    list.add( friendListData.getString(i));
                }

                String[] friendArray = list.toArray(new String[list.size()]);
                SendOrRequestGift(actionType,requestData,title,message,friendArray);
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void Destroy() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Without this forwarding, no callback registered on callbackManager would ever run.
		callbackManager.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public String FetchDataFromNative(String methodName,String data){

		// The call is synchronous; unknown keys, and any exception caught below, yield the empty
		// string.
		String returnString = "";
		try {
			if(methodName.equals(kRSS_Native_DoFacebookGetFriendsList)){
				// ArrayList.toString joins each JSONObject's JSON text with ", " inside brackets,
				// so the result reads as a JSON array.
				returnString = playingFriends.toString();
			}
			else if(methodName.equals(kRSS_Native_GetAppRequestsData)){
				returnString = allAppRequest.toString();
			}
			else if (methodName.equals(kRSS_Native_IsFBPermissionGranted))
			{
				boolean isGranted = IsUserFriendsPermissionGranted();
				// Wraps the flag as {"data":true} or {"data":false} so Unity always parses an
				// object.
				JSONObject json = new JSONObject();
				try {
					json.put("data",isGranted);

				} catch (Exception e) {
					e.printStackTrace();
				}
				returnString = json.toString();
			}
			else if (methodName.equals(kRSS_Native_IsFBPermissionDeclined))
			{
				boolean isDeclined = IsUserFriendsPermissionDeclined();
				JSONObject json = new JSONObject();
				try {
					json.put("data",isDeclined);

				} catch (Exception e) {
					e.printStackTrace();
				}
				returnString = json.toString();

			}
			else if (methodName.equals(kRSS_Native_GetAccessToken)){
				JSONObject json = new JSONObject();
				try {
					// With no current token getToken is called on null; the inner catch prints it
					// and {} is returned.
					json.put("data",AccessToken.getCurrentAccessToken().getToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
				returnString = json.toString();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		return returnString;
	}

	public void DoFBLoginWithPermissions()
	{
		// Only email and public_profile are asked here; user_friends is requested later by
		// PopulateFriendsDetails when it may prompt.
		final HashSet<String> permissionList = new HashSet<>();
		permissionList.add("email");
		permissionList.add("public_profile");

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// No token starts the login dialog; an existing token is refreshed instead, and
				// either success ends in a non-silent profile fetch.
				if (AccessToken.getCurrentAccessToken() == null)
				{
					// The callback must be registered before logInWithReadPermissions, since the
					// result is delivered through callbackManager.
					LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
					{
						@Override
						public void onSuccess(LoginResult loginResult) {
							try
							{
								// Failures while recording permissions are ignored so the profile
								// fetch still runs.
								acceptedPermissions.addAll(AccessToken.getCurrentAccessToken().getPermissions());
								declinedPermissions.addAll(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
								// Recently denied permissions are recorded too, so one refused in
								// this dialog counts as declined straight away.
								declinedPermissions.addAll(loginResult.getRecentlyDeniedPermissions());
							}
							catch (Exception e){
							}
							PopulateUserDetails(false);
						}

						@Override
						public void onCancel() {
							LogInFailCallBack("The user canceled the sign-in flow.");
						}

						@Override
						public void onError(FacebookException e) {
							LogInFailCallBack(e.toString());
						}
					});
					LoginManager.getInstance().logInWithReadPermissions(UnityPlayer.currentActivity, permissionList);
				}
				else{
					// A failed refresh reports nothing back to Unity.
					AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
						@Override
						public void OnTokenRefreshed(AccessToken accessToken) {
							try{
								acceptedPermissions.addAll(AccessToken.getCurrentAccessToken().getPermissions());
								declinedPermissions.addAll(AccessToken.getCurrentAccessToken().getDeclinedPermissions());
							}
							catch (Exception e){}
							PopulateUserDetails(false);
						}

						@Override
						public void OnTokenRefreshFailed(FacebookException e) {
						}
					});
				}
			}
		});
	}

	/**
	 * The isInit flag picks the result key (init or login) and whether the friends step may
	 * prompt; Graph errors and a missing token are always reported under the login key through
	 * LogInFailCallBack.
	 */
	public void PopulateUserDetails(final boolean isInit)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (AccessToken.getCurrentAccessToken() != null)
				{
					Bundle params = new Bundle();
					// The fields list decides which keys userJSON carries; picture arrives nested
					// as picture.data.url.
					params.putString("fields", "id,name,first_name,last_name,gender,email,picture");
					GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject userJSON,GraphResponse response) {
							if (response.getError() == null){
								AccessToken accessToken = AccessToken.getCurrentAccessToken();
								// Login state is recomputed when the reply arrives, so a token
								// that expired meanwhile gives status true with data holding only
								// isLoggedIn false.
								boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
								JSONObject json = new JSONObject();

								try {
									JSONObject data = new JSONObject();
									data.put("isLoggedIn",isLoggedIn);

									if(isLoggedIn)
									{
										data.put("userId",accessToken.getUserId());
										data.put("name",accessToken.getUserId());
										data.put("email",userJSON.optString("email"));
										data.put("userName",userJSON.optString("name"));
										data.put("firstName",userJSON.optString("first_name"));
										data.put("lastName",userJSON.optString("last_name"));
										data.put("tokenString", AccessToken.getCurrentAccessToken().getToken());
										// If picture or its url is missing, getJSONObject throws
										// before data and status are put, and the callback
										// receives an empty object.
										JSONObject profilePicStringJson = userJSON.getJSONObject("picture");
										JSONObject profilePicURLJson = profilePicStringJson.getJSONObject("data");
										String profilePicUrl = profilePicURLJson.getString("url");

										data.put("profilePicUrl",profilePicUrl);
										// Gender is added only when the reply contains it, so
										// Unity must treat the key as optional.
										if(userJSON.has("gender"))
										{
											data.put("gender",userJSON.optString("gender"));
										}
									}
									json.put("data",data);
									json.put("status", true);
								}
								catch (Exception e){
									e.printStackTrace();
								}

								if (isInit)
								{
									InvokeNativeCallback(kRSS_Native_DoFacebookInit, json);
								}
								else
								{
									InvokeNativeCallback(kRSS_Native_DoFacebookLogin, json);
								}
								// The start-up fetch never prompts for user_friends; an explicit
								// login may.
								PopulateFriendsDetails(!isInit);//initial friend populating is silent
							}
							else{
								LogInFailCallBack(response.getError().getErrorMessage());
							}
						}
					});
					request.setParameters(params);
					request.executeAsync();
				}
				else{
					LogInFailCallBack("Access Token is not valid.");
				}
			}
		});
	}

	/**
	 * Failure always goes out under the login key with status false, isLoggedIn false and the
	 * given message, including when the start-up fetch fails.
	 */
	public void LogInFailCallBack(String errorMessage)
	{
		JSONObject json = new JSONObject();
		try{
			JSONObject data = new JSONObject();
			data.put("isLoggedIn",false);
			json.put("data",data);
			json.put("status",false);
			json.put("error", errorMessage);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_DoFacebookLogin, json);
	}

	public static boolean IsUserFriendsPermissionGranted()
	{
		if (acceptedPermissions.contains("user_friends"))
			return true;

		return false;
	}

	public static boolean IsUserFriendsPermissionDeclined()
	{
		if (declinedPermissions.contains("user_friends"))
			return true;

		return false;
	}

	/**
	 * When a permission prompt is started, nothing is reported during this run; the outcome
	 * arrives later through the login callback, which on success re-enters this method with the
	 * same flag.
	 */
	public void PopulateFriendsDetails(final boolean askPermission) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			// Field of the Runnable so the if chain below knows a prompt was started in this run.
			boolean requestSent = false;

			@Override
			public void run() {

				if (AccessToken.getCurrentAccessToken() != null) {
					// The sets are refreshed from the token first, so permissions granted outside
					// this class are seen.
					acceptedPermissions.addAll(AccessToken.getCurrentAccessToken().getPermissions());
					declinedPermissions.addAll(AccessToken.getCurrentAccessToken().getDeclinedPermissions());

					// Example: with user_friends in neither set, askPermission true starts the
					// prompt, while false falls through to the last branch and reports failure.
					if (!acceptedPermissions.contains("user_friends") && !declinedPermissions.contains("user_friends") && askPermission) {

						final HashSet<String> permissionList = new HashSet<String>();
						permissionList.add("user_friends");
						requestSent = true;
						LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {@Override
							public void onSuccess(LoginResult loginResult) {
								acceptedPermissions.addAll(AccessToken.getCurrentAccessToken().getPermissions());
								declinedPermissions.addAll(loginResult.getRecentlyDeniedPermissions());
								// The second run finds user_friends accepted and fetches, or finds
								// it among the recently denied and reports failure.
								PopulateFriendsDetails(askPermission);
							}

							@Override
							public void onCancel() {
								// Cancelling marks user_friends as declined, so later calls fail
								// at once without prompting.
								declinedPermissions.addAll(permissionList);
								FriendsFailedCallBack();
							}

							@Override
							public void onError(FacebookException e) {
								FriendsFailedCallBack();
							}
						});
						LoginManager.getInstance().logInWithReadPermissions(UnityPlayer.currentActivity, permissionList);
					}

					if (declinedPermissions.contains("user_friends")) {
						FriendsFailedCallBack();
					} else if (acceptedPermissions.contains("user_friends")) {
						PopulatePlayingFriendsDetails();
					}
					else if(!requestSent && !askPermission)
					{
						FriendsFailedCallBack();
					}
				}
				else {
					FriendsFailedCallBack();
				}
			}
		});
	}

	private void FriendsFailedCallBack()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("status", false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_PopulateFriendsDetails, json);
	}

	private void FriendsSuccessCallBack()
	{
		JSONObject json = new JSONObject();

		try {
			json.put("status", true);
			// The whole cumulative list goes out as data, not only the latest page.
			json.put("data", playingFriends);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_PopulateFriendsDetails, json);
	}

	/**
	 * Each page appends its friends, queues the next page if allowed, then reports success; Unity
	 * therefore gets one success callback per page, each with the list so far.
	 */
	public void PopulatePlayingFriendsDetails()
	{
		if (!playingFriendsListComplete)
		{
			GraphRequest friendsRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {

					if (response.getError() == null)
					{
						try {
							JSONArray data = response.getJSONObject().getJSONArray("data");

							for (int i = 0; i < data.length(); i++) {
								JSONObject element = data.getJSONObject(i);
								// A friend without a name field throws a JSONException and the
								// page is reported as a failure; an empty name only skips that
								// entry.
								if(!element.getString("name").isEmpty())
								{
								playingFriends.add(element);
								}
							}

							// More pages are assumed only when paging.next exists and is
							// non-empty; a missing paging object or next key ends paging through
							// the JSONException.
							Boolean hasMoreFriends = true;
							JSONObject paging = null;
							try
							{
								paging = response.getJSONObject().getJSONObject("paging");
								Boolean hasNextPage = (paging.getString("next").length()!= 0);
								if (!hasNextPage)
								{
									hasMoreFriends = false;
								}
							}
							catch (JSONException e)
							{
								hasMoreFriends = false;
							}

							// Example: after a first page of 100 the list holds 100, below 500, so
							// the after cursor is stored and the next page requested.
							if (playingFriends.size() < playingFriendsTotalLimit && hasMoreFriends && paging != null)
							{
								JSONObject cursor = paging.getJSONObject("cursors");
								playingFriendsNextPageString = cursor.getString("after");
								PopulatePlayingFriendsDetails();
							}
							else
							{
								playingFriendsListComplete = true;
							}
							FriendsSuccessCallBack();
						}
						catch (JSONException e)
						{
							FriendsFailedCallBack();
						}
					}
					else
					{
						FriendsFailedCallBack();
					}
				}
			});


			// Parameters are attached after the request is built but before executeAsync; the
			// after cursor is sent only when a previous page set one.
			Bundle params = new Bundle();
			params.putString("fields", "");
			if(playingFriendsNextPageString.length()>0)
			{
				params.putString("after", playingFriendsNextPageString);
			}
			params.putString("limit", Integer.toString(playingFriendsPageLimit));
			friendsRequest.setParameters(params);
			friendsRequest.executeAsync();
		}
		else
		{
			FriendsSuccessCallBack();
		}
	}


	public String[] GetFriendsName()
	{
		String[] names = new String[playingFriends.size()];

		// Names are read by index through a JSONArray of the list; if an element lacks a name, the
		// loop stops there and the remaining slots stay null.
		JSONArray nameArray = new JSONArray(playingFriends);

		try {
			for (int i = 0; i < playingFriends.size(); i++)
			{
				names[i] = ((JSONObject) nameArray.get(i)).getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return names;
	}

	public int GetFriendsCount()
	{
		return playingFriends.size();
	}

	//facebook web dialog
	public void InviteFriends(final String inviteMessage)
	{
		// The dialog is created and registered on the calling thread; only show is posted to the
		// UI thread.
		final GameRequestDialog requestDialog = new GameRequestDialog(UnityPlayer.currentActivity);
		requestDialog.registerCallback(callbackManager,
				new FacebookCallback<GameRequestDialog.Result>() {

					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						// Success reports the recipients list's toString as data.
						InviteSuccessCallBack(result.getRequestRecipients().toString());
					}

					@Override
					public void onCancel() {
						InviteFailedCallBack();
					}

					@Override
					public void onError(FacebookException e) {
						InviteFailedCallBack();
					}

				});

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				GameRequestContent requestContent = new GameRequestContent.Builder()
						.setMessage(inviteMessage)
						.setFilters(GameRequestContent.Filters.APP_NON_USERS)
						.build();
				requestDialog.show(requestContent);
			}
		});
	}

	private void InviteFailedCallBack()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("status", false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_InviteFriends, json);
	}

	private void InviteSuccessCallBack(String data)
	{
		JSONObject json = new JSONObject();
		try{
			json.put("status", true);
			json.put("data", data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_InviteFriends, json);
	}

	public void DoFBLogOut(){
		// Both branches send isLoggedIn false under the logout key; status is true only when a
		// token existed and state was cleared, and the call runs on the caller's thread.
		if (AccessToken.getCurrentAccessToken() != null)
		{
			acceptedPermissions.clear();
			declinedPermissions.clear();
			playingFriends.clear();
			invitableFriends.clear();
			playingFriendsListComplete = false;
			invitableFriendsListComplete = false;
			playingFriendsNextPageString = "";
			LoginManager.getInstance().logOut();

			JSONObject json = new JSONObject();
			try{
				JSONObject data = new JSONObject();
				data.put("isLoggedIn",false);
				json.put("data",data);
				json.put("status", true);
			}
			catch (Exception e){
				e.printStackTrace();
			}

			InvokeNativeCallback(kRSS_Native_DoFacebookLogout, json);
		}
		else {
			JSONObject json = new JSONObject();
			try{
				JSONObject data = new JSONObject();
				data.put("isLoggedIn",false);
				json.put("data",data);
				json.put("status", false);
			}
			catch (Exception e){
				e.printStackTrace();
			}

			InvokeNativeCallback(kRSS_Native_DoFacebookLogout, json);
		}
	}

	/**
	 * Fetches up to 50 requests; success reports {"status":true,"data":{"apprequests":[...]}} and
	 * keeps the array for FetchDataFromNative.
	 */
	public void GetAppRequests()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("limit", Integer.toString(50));
				new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/apprequests", params,
						HttpMethod.GET,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								try {
									// A reply with no body or no data key clears the stored array
									// and reports failure.
									if (response.getJSONObject() != null) {
										if (response.getJSONObject().has("data")) {

											allAppRequest = response.getJSONObject().getJSONArray("data");

											JSONObject json = new JSONObject();
											try{
												JSONObject data = new JSONObject();
												data.put("apprequests",allAppRequest);
												json.put("data",data);
												json.put("status", true);
											}
											catch (Exception e) {
												e.printStackTrace();
											}

											InvokeNativeCallback(kRSS_Native_GetAllRequests, json);


										} else {
											allAppRequest = null;
											AppRequestFailedCallBack();
										}
									} else {
										allAppRequest = null;
										AppRequestFailedCallBack();
									}

								} catch (JSONException e) {
									// A JSONException here is only printed, so no callback is sent
									// for this fetch.
									e.printStackTrace();
								}
							}
						}
				).executeAsync();
			}
		});
	}

	private void AppRequestFailedCallBack()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("status", false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		InvokeNativeCallback(kRSS_Native_GetAllRequests, json);
	}


	public void DeleteAppRequest(final String requestId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The request id itself is the Graph path, and status reports only whether the
				// DELETE came back without an error.
				new GraphRequest(AccessToken.getCurrentAccessToken(), requestId, null,
						HttpMethod.DELETE,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								boolean isDeleted = response.getError() == null;

								JSONObject json = new JSONObject();
								try {
									json.put("status", isDeleted);
								}
								catch (Exception e) {
									e.printStackTrace();
								}

								InvokeNativeCallback(kRSS_Native_DeleteAppRequest, json);
							}
						}
				).executeAsync();
			}
		});
	}

	/**
	 * Any action_type containing send, such as send_life, takes the first branch and reports under
	 * kSendGift; every other value reports under kRequestGift, with the same dialog content.
	 */
	public void SendOrRequestGift(String action_type, String requestData, String titleMessage , String bodyMessage, String[] frnds)
	{
		if(action_type.contains("send"))
		{
			final String body_message = bodyMessage;
			final String title_message = titleMessage;
			final String[] friendsArray = frnds;
			final String request_data = requestData;
			
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Arrays.asList gives a fixed-size list over the given ids, used as the preset
					// recipients.
					final List<String> list = Arrays.asList(friendsArray);

					GameRequestContent requestContent = new GameRequestContent.Builder().setMessage(body_message)
							.setTitle(title_message)
							.setRecipients(list)
							.setData(request_data)
							.build();

					GameRequestDialog requestDialog = new GameRequestDialog(UnityPlayer.currentActivity);
					requestDialog.registerCallback(callbackManager,
							new FacebookCallback<GameRequestDialog.Result>() {

								@Override
								public void onSuccess(GameRequestDialog.Result result) {
									JSONObject json = new JSONObject();
									try{
										// In the send branch a dialog that completes with no
										// recipients counts as failure, unlike the request branch.
										if(result.getRequestRecipients().size()>0)
										{
											json.put("status",true);
											json.put("data", result.getRequestRecipients().toString());
										}
										else {
											json.put("status",false);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									InvokeNativeCallback(kRSS_Native_SendGift,json);
								}

								@Override
								public void onCancel() {
									JSONObject json = new JSONObject();
									try{
										json.put("status",false);
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									InvokeNativeCallback(kRSS_Native_SendGift,json);
								}

								@Override
								public void onError(FacebookException e) {
									JSONObject json = new JSONObject();
									try{
										json.put("status",false);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
									InvokeNativeCallback(kRSS_Native_SendGift,json);
								}
							});
					requestDialog.show(requestContent);
				}
			});
		}
		else {
			final String body_message = bodyMessage;
			final String title_message = titleMessage;
			final String[] friendsArray = frnds;
			final String request_data = requestData;

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					final List<String> list = Arrays.asList(friendsArray);

					GameRequestContent requestContent = new GameRequestContent.Builder().setMessage(body_message)
							.setTitle(title_message)
							.setRecipients(list)
							.setData(request_data)
							.build();

					GameRequestDialog requestDialog = new GameRequestDialog(UnityPlayer.currentActivity);
					requestDialog.registerCallback(callbackManager,
							new FacebookCallback<GameRequestDialog.Result>() {

								@Override
								public void onSuccess(GameRequestDialog.Result result) {
									JSONObject json = new JSONObject();
									try{
										// The request branch reports success whenever the dialog
										// completes, even with an empty recipients list.
										json.put("status", true);
										json.put("data", result.getRequestRecipients().toString());
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									InvokeNativeCallback(kRSS_Native_RequestGift,json);
								}

								@Override
								public void onCancel() {
									JSONObject json = new JSONObject();
									try{
										json.put("status",false);
									}
									catch (Exception e) {
										e.printStackTrace();
									}
									InvokeNativeCallback(kRSS_Native_RequestGift,json);
								}

								@Override
								public void onError(FacebookException e) {
									JSONObject json = new JSONObject();
									try{
										json.put("status",false);
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
									InvokeNativeCallback(kRSS_Native_RequestGift,json);
								}
							});
					requestDialog.show(requestContent);
				}
			});
		}
	}
}
