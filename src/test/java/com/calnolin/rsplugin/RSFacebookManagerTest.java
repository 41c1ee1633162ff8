/*
 * Drives the Facebook plug-in through the manager's message and fetch calls, as the game would.
 * The SDK's dialogs are answered through the activity's result path. GraphRequest.respond answers
 * the plug-in's pending Graph call and returns the parameters it was sent, which lets each test
 * check both what was asked and what reached the game. Callbacks are read back as "key json"
 * strings, in the order they were sent.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class RSFacebookManagerTest extends UnityTestCase
{
    /**
     * The class name the manager is asked to create; messages are routed by this string.
     */
    static final String FACEBOOK = "com.calnolin.rsplugin.RSFacebookManager";
    /**
     * The /me answer used throughout, with the picture URL nested under picture.data.url the way
     * the Graph API returns it.
     */
    static final String ME = "{\"id\":\"u1\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\","
            + "\"picture\":{\"data\":{\"url\":\"https://pics.example/ann.jpg\"}}}";

    private static ArrayList<String> list(String... items)
    {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static void signedIn(String... permissions)
    {
        // The token stays valid for an hour (3600000 ms) from now and has no declined permissions.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "u1", list(permissions), list(), new Date(System.currentTimeMillis() + 3600000)));
    }

    private void send(String method, String data)
    {
        manager().SendMessageToNative(FACEBOOK, method, data);
    }

    /** Answers the dialog the plug-in started last, as Android delivers it to RSActivity. */
    private Intent answer(int requestCode, int resultCode, Intent data)
    {
        // Takes the last dialog the plug-in started and checks which SDK flow it came from. It
        // then feeds the result back through the activity, so the plug-in's result handling runs
        // as it would on a device.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return request.intent;
    }

    /**
     * Builds the result a login dialog returns: token, user id, and the granted and declined
     * permission lists.
     */
    private static Intent loginResult(ArrayList<String> permissions, ArrayList<String> declined)
    {
        return new Intent().putExtra("token", "tok").putExtra("userId", "u1")
                .putStringArrayListExtra("permissions", permissions).putStringArrayListExtra("declinedPermissions", declined);
    }

    @Test
    public void initSendsTheSignedInUser() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(FACEBOOK);
        // Nobody is signed in yet, so no /me request is pending and respond returns null.
        assertNull(GraphRequest.respond("me", new JSONObject(ME), null));

        manager().DestroyNativePlugin(FACEBOOK);
        signedIn("email", "public_profile");
        manager().CreateNativePlugin(FACEBOOK);
        // These are the fields the plug-in asks for. gender is requested even though ME carries
        // none, so it is left out of the reply.
        assertEquals("id,name,first_name,last_name,gender,email,picture", GraphRequest.respond("me", new JSONObject(ME), null).getString("fields"));
        // Init reports the signed-in user along with the profile data from /me.
        JSONObject init = callback("kDoFacebookInit");
        assertTrue(init.getBoolean("status"));
        assertEquals("ann@example.com", init.getJSONObject("data").getString("email"));
    }

    @Test
    public void loginReportsTheUserOrTheFailure() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(FACEBOOK);
        send("kDoFacebookLogin", "");
        Intent asked = answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loginResult(list("email", "public_profile"), list()));
        // The login dialog asks for email and public_profile, in either order.
        assertEquals(new HashSet<>(list("email", "public_profile")), new HashSet<>(asked.getStringArrayListExtra("permissions")));
        GraphRequest.respond("me", new JSONObject(ME), null);
        JSONObject login = callback("kDoFacebookLogin");
        assertTrue(login.getBoolean("status"));
        JSONObject user = login.getJSONObject("data");
        // The user's id goes into both userId and name, while the display name goes into userName.
        // JSONObject.toString escapes the slashes in the picture URL.
        assertEquals("{\"isLoggedIn\":true,\"userId\":\"u1\",\"name\":\"u1\",\"email\":\"ann@example.com\",\"userName\":\"Ann Lee\",\"firstName\":\"Ann\","
                + "\"lastName\":\"Lee\",\"tokenString\":\"tok\",\"profilePicUrl\":\"https:\\/\\/pics.example\\/ann.jpg\"}", user.toString());
        // After a login the user is asked for user_friends.
        assertEquals(list("user_friends"), shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("permissions"));

        // The token is cleared so each later login starts from a signed-out state.
        AccessToken.setCurrentAccessToken(null);
        send("kDoFacebookLogin", "");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled dialog is reported with a fixed error message.
        assertEquals("The user canceled the sign-in flow.", callback("kDoFacebookLogin").getString("error"));
        send("kDoFacebookLogin", "");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "net down"));
        // An error extra in the result reaches the game as the text of a FacebookException.
        assertEquals("com.facebook.FacebookException: net down", callback("kDoFacebookLogin").getString("error"));

        send("kDoFacebookLogin", "");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loginResult(list("email"), list()));
        // Here the login itself succeeds but the /me call fails, so the callback carries status
        // false with the Graph error text.
        GraphRequest.respond("me", null, "Session expired");
        JSONObject failed = callback("kDoFacebookLogin");
        assertFalse(failed.getBoolean("status"));
        assertEquals("Session expired", failed.getString("error"));
    }

    @Test
    public void friendsAreGatheredPageByPageOnceUserFriendsIsGranted() throws Exception
    {
        startGame();
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        // With "False" and user_friends not granted, the plug-in answers status false straight
        // away.
        send("kPopulateFriendsDetails", "False");
        assertEquals(Collections.singletonList("kPopulateFriendsDetails {\"status\":false}"), callbacks());

        // With "True", the plug-in first runs a login that asks for user_friends and only then
        // fetches friends.
        send("kPopulateFriendsDetails", "True");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loginResult(list("email", "user_friends"), list()));
        // The first page is requested with limit 100. Friend 2 has an empty name and is dropped,
        // so page one yields [Bo]. Because the reply has a next link, the plug-in goes on to fetch
        // a second page.
        assertEquals("100", GraphRequest.respond("/me/friends", new JSONObject("{\"data\":[{\"id\":\"1\",\"name\":\"Bo\"},{\"id\":\"2\",\"name\":\"\"}],"
                + "\"paging\":{\"cursors\":{\"after\":\"c1\"},\"next\":\"page2\"}}"), null).getString("limit"));
        // The second request carries the cursor c1 from page one. Its reply has no next link, so
        // gathering stops after it.
        assertEquals("c1", GraphRequest.respond("/me/friends", new JSONObject("{\"data\":[{\"id\":\"3\",\"name\":\"Cy\"}]}"), null).getString("after"));
        String bo = "{\"id\":\"1\",\"name\":\"Bo\"}", cy = "{\"id\":\"3\",\"name\":\"Cy\"}";
        // A callback follows each page with the list gathered so far: first [Bo], then [Bo, Cy].
        assertEquals(Arrays.asList("[" + bo + "]", "[" + bo + ", " + cy + "]"), Arrays.asList(
                callback("kPopulateFriendsDetails").getString("data"), callback("kPopulateFriendsDetails").getString("data")));
        // The finished list can also be read back synchronously through a fetch.
        assertEquals("[" + bo + ", " + cy + "]", manager().FetchDataFromNative(FACEBOOK, "kRSS_Native_DoFacebookGetFriendsList", ""));
        assertEquals("{\"data\":true}", manager().FetchDataFromNative(FACEBOOK, "kIsFBPermissionGranted", ""));
        assertEquals("{\"data\":false}", manager().FetchDataFromNative(FACEBOOK, "kIsFBPermissionDeclined", ""));

        // After a logout the next user's friends start again from the first page, asked without a cursor.
        send("kDoFacebookLogout", "");
        send("kDoFacebookLogin", "");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loginResult(list("email", "public_profile"), list()));
        send("kPopulateFriendsDetails", "True");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loginResult(list("email", "public_profile", "user_friends"), list()));
        // The first page after a fresh login is requested without an after cursor.
        assertFalse(GraphRequest.respond("/me/friends", new JSONObject("{\"data\":[]}"), null).containsKey("after"));
    }

    @Test
    public void declinedOrCancelledUserFriendsFails() throws Exception
    {
        startGame();
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        send("kPopulateFriendsDetails", "True");
        // A login that returns user_friends as declined fails the friends request.
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, loginResult(list("email"), list("user_friends")));
        assertEquals(Collections.singletonList("kPopulateFriendsDetails {\"status\":false}"), callbacks());
        // The declined flag stays set, so the game can find out why it failed.
        assertEquals("{\"data\":true}", manager().FetchDataFromNative(FACEBOOK, "kIsFBPermissionDeclined", ""));

        // The plug-in is recreated so the next case starts with no declined flag carried over.
        manager().DestroyNativePlugin(FACEBOOK);
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        send("kPopulateFriendsDetails", "True");
        answer(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        // A cancelled permission dialog gives the same failure as a decline, and the declined flag
        // is set again.
        assertEquals(Collections.singletonList("kPopulateFriendsDetails {\"status\":false}"), callbacks());
        assertEquals("{\"data\":true}", manager().FetchDataFromNative(FACEBOOK, "kIsFBPermissionDeclined", ""));
    }

    @Test
    public void inviteReportsTheRecipients() throws Exception
    {
        startGame();
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        send("kInviteFriends", "{\"title\":\"Play with me\"}");
        // The title is sent as the dialog's message, and the dialog is filtered to friends who
        // don't play yet.
        Intent dialog = answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", list("f1", "f2")));
        assertEquals("Play with me", dialog.getStringExtra("message"));
        assertEquals("APP_NON_USERS", dialog.getStringExtra("filters"));
        send("kInviteFriends", "{\"title\":\"Again\"}");
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        send("kInviteFriends", "{\"title\":\"Again\"}");
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "blocked"));
        // A request with no title starts no dialog and sends no callback, so the list below holds
        // only three entries for four sends.
        send("kInviteFriends", "{}");
        // The recipient list reaches the game as its toString form, for example "[f1, f2]". A
        // cancel and an error both report status false.
        assertEquals(Arrays.asList("kInviteFriends {\"status\":true,\"data\":\"[f1, f2]\"}",
                "kInviteFriends {\"status\":false}", "kInviteFriends {\"status\":false}"), callbacks());
    }

    @Test
    public void giftsAnswerUnderSendOrRequest() throws Exception
    {
        startGame();
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        // The data field is itself a JSON string. Its action_type decides whether the answer goes
        // under kSendGift or kRequestGift.
        String send = "{\"title\":\"Gift\",\"message\":\"Coins\",\"friendsList\":[\"f1\"],\"data\":\"{\\\"action_type\\\":\\\"send\\\"}\"}";
        send("kSendOrRequestGift", send);
        Intent dialog = answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", list("f1")));
        assertEquals(list("f1"), dialog.getStringArrayListExtra("to"));
        assertEquals("{\"action_type\":\"send\"}", dialog.getStringExtra("data"));
        send("kSendOrRequestGift", send);
        // When a send reaches no recipients, it reports status false.
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", list()));
        // Only the action_type value contains "send", so the replace turns the gift into a
        // request.
        String request = send.replace("send", "ask");
        send("kSendOrRequestGift", request);
        // A request with no recipients still counts as a success and reports "[]".
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_OK, new Intent().putStringArrayListExtra("to", list()));
        send("kSendOrRequestGift", request);
        answer(GameRequestDialog.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("kSendGift {\"status\":true,\"data\":\"[f1]\"}", "kSendGift {\"status\":false}",
                "kRequestGift {\"status\":true,\"data\":\"[]\"}", "kRequestGift {\"status\":false}"), callbacks());
    }

    @Test
    public void appRequestsAreListedAndDeleted() throws Exception
    {
        startGame();
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        send("kGetAllRequests", "");
        // App requests are fetched with limit 50. The callback wraps the list under apprequests,
        // and a fetch keeps the bare array.
        assertEquals("50", GraphRequest.respond("/me/apprequests", new JSONObject("{\"data\":[{\"id\":\"r1\"}]}"), null).getString("limit"));
        assertEquals(Collections.singletonList("kGetAllRequests {\"data\":{\"apprequests\":[{\"id\":\"r1\"}]},\"status\":true}"), callbacks());
        assertEquals("[{\"id\":\"r1\"}]", manager().FetchDataFromNative(FACEBOOK, "kGetAppRequestsData", ""));
        send("kGetAllRequests", "");
        // A reply with no data array clears the stored list to "" and reports status false.
        GraphRequest.respond("/me/apprequests", new JSONObject("{}"), null);
        assertEquals("", manager().FetchDataFromNative(FACEBOOK, "kGetAppRequestsData", ""));

        // The request id is used as the Graph path of the delete call, and {"success":true} counts
        // as deleted.
        send("kDeleteAppRequest", "r1");
        assertNotNull(GraphRequest.respond("r1", new JSONObject("{\"success\":true}"), null));
        send("kDeleteAppRequest", "r2");
        GraphRequest.respond("r2", null, "Unknown request");
        assertEquals(Arrays.asList("kGetAllRequests {\"status\":false}", "kDeleteAppRequest {\"status\":true}", "kDeleteAppRequest {\"status\":false}"), callbacks());
    }

    @Test
    public void logoutAndAccessToken() throws Exception
    {
        startGame();
        signedIn("email");
        manager().CreateNativePlugin(FACEBOOK);
        // The access token is read synchronously. Once signed out, the answer is an empty JSON
        // object.
        assertEquals("{\"data\":\"tok\"}", manager().FetchDataFromNative(FACEBOOK, "kGetAccessToken", ""));
        // The callbacks gathered so far, including init's, are discarded so the list below holds
        // only the two logout answers.
        callbacks();
        send("kDoFacebookLogout", "");
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("{}", manager().FetchDataFromNative(FACEBOOK, "kGetAccessToken", ""));
        // A second logout with nobody signed in still reports isLoggedIn false, but with status
        // false.
        send("kDoFacebookLogout", "");
        assertEquals(Arrays.asList("kDoFacebookLogout {\"data\":{\"isLoggedIn\":false},\"status\":true}",
                "kDoFacebookLogout {\"data\":{\"isLoggedIn\":false},\"status\":false}"), callbacks());
    }
}
