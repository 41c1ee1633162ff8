/*
 * Runs the Google and Apple login plugins through their sign-in activities. Each activity is built
 * from the intent the game activity launched, and results are fed to it by hand. Google login
 * tries One Tap at request code 2 and falls back to the classic Google sign-in when One Tap
 * returns no ID token or cannot start. Apple login loads the authorize page in a web view and
 * reads the redirect URL. Every outcome is checked as the JSON callback Unity receives and, where
 * the plugin stores it, in shared preferences.
 */
package com.calnolin.rsplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.Map;

public class LoginTest extends UnityTestCase
{
    static final String GOOGLE = "com.calnolin.rsplugin.RSGoogleLoginManager";
    static final String APPLE = "com.calnolin.rsplugin.RSAppleLoginManager";

    /** Unity asks for a Google login; returns the sign-in activity, its One Tap screen shown. */
    private GoogleLoginActivity googleLogin(boolean oneTapCantStart)
    {
        // The sign-in activity is built from the intent the game activity started, so
        // kDoGoogleLogin must start exactly that activity.
        manager().SendMessageToNative(GOOGLE, "kDoGoogleLogin", "");
        ActivityController<GoogleLoginActivity> login = Robolectric.buildActivity(GoogleLoginActivity.class, shadowOf(activity).getNextStartedActivity());
        // This flag must be set before setup, so that One Tap fails at launch when the test asks
        // for it.
        shadowOf(login.get()).setThrowIntentSenderException(oneTapCantStart);
        login.setup();
        idle();
        return login.get();
    }

    private static Intent oneTapScreen(GoogleLoginActivity login) throws Exception
    {
        ShadowActivity.IntentSenderRequest oneTap = shadowOf(login).getLastIntentSenderRequest();
        // One Tap is expected at request code 2. send() fires the intent sender, so its intent can
        // be read as the next started activity.
        assertEquals(2, oneTap.requestCode);
        oneTap.send();
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void googleInitReportsTheAccountOrTheStoredId() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(GOOGLE);
        // With no stored token and no signed-in account, init reports empty fields and isLoggedIn
        // false.
        assertEquals("{\"email\":\"\",\"userId\":\"\",\"profilePicUrl\":\"\",\"isLoggedIn\":false}", callback("kDoGoogleLoginInit").toString());
        manager().DestroyNativePlugin(GOOGLE);
        // commit() writes synchronously, so the next CreateNativePlugin sees the token. A stored
        // token on its own is reported as userId with an empty email.
        activity.getSharedPreferences("loginPreferencesGoogle", Context.MODE_PRIVATE).edit().putString("googleLoginIDToken", "tok-1").commit();
        manager().CreateNativePlugin(GOOGLE);
        assertEquals("{\"email\":\"\",\"userId\":\"tok-1\",\"profilePicUrl\":\"\",\"isLoggedIn\":true}", callback("kDoGoogleLoginInit").toString());
        manager().DestroyNativePlugin(GOOGLE);
        // Once this account is signed in, its id and email are reported instead of tok-1, which is
        // still in preferences.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g-1").putExtra("email", "ann@example.com"));
        manager().CreateNativePlugin(GOOGLE);
        assertEquals("{\"email\":\"ann@example.com\",\"userId\":\"g-1\",\"profilePicUrl\":\"\",\"isLoggedIn\":true}", callback("kDoGoogleLoginInit").toString());
    }

    @Test
    public void oneTapTokenSignsInAndIsStored() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(GOOGLE);
        GoogleLoginActivity login = googleLogin(false);
        Intent oneTap = oneTapScreen(login);
        assertEquals(SignInClient.SIGN_IN, oneTap.getAction());
        assertEquals("web-client-id.apps.googleusercontent.com", oneTap.getStringExtra("serverClientId"));
        // The success callback's userId is the ID token, jwt-1, not the account id. The token is
        // also stored, as the init after the plugin is recreated shows.
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("id", "ann@example.com")
                .putExtra("googleIdToken", "jwt-1").putExtra("profilePictureUri", "https://pics.example/ann.jpg"));
        JSONObject success = callback("kDoGoogleLoginSuccess");
        assertEquals("jwt-1", success.getString("userId"));
        assertEquals("ann@example.com", success.getString("email"));
        assertEquals("https://pics.example/ann.jpg", success.getString("profilePicUrl"));
        assertTrue(login.isFinishing());

        manager().DestroyNativePlugin(GOOGLE);
        manager().CreateNativePlugin(GOOGLE);
        assertEquals("jwt-1", callback("kDoGoogleLoginInit").getString("userId"));
        manager().SendMessageToNative(GOOGLE, "kDoGoogleLogout", "");
        // The logout answer arrives only after idling, and googleLoginIDToken is removed from
        // preferences.
        idle();
        assertEquals(Collections.singletonList("kDoGoogleLogoutSuccess"), callbacks());
        assertFalse(activity.getSharedPreferences("loginPreferencesGoogle", Context.MODE_PRIVATE).contains("googleLoginIDToken"));
    }

    @Test
    public void cancelledOneTapFails() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(GOOGLE);
        GoogleLoginActivity login = googleLogin(false);
        // A cancelled One Tap result ends the flow at once with the User Cancelled error.
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals("{\"isLoggedIn\":false,\"error\":\"User Cancelled\"}", callback("kDoGoogleLoginFail").toString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void classicSignInAnswersWhenOneTapGivesNoToken() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(GOOGLE);
        GoogleLoginActivity login = googleLogin(false);
        // An OK result that carries a password but no ID token keeps the activity open and starts
        // the classic sign-in instead.
        shadowOf(login).callOnActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("id", "ann").putExtra("password", "pw"));
        assertFalse(login.isFinishing());
        ShadowActivity.IntentForResult classic = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.SIGN_IN, classic.intent.getAction());
        // Here the classic account's id, g-1, becomes userId, unlike the One Tap path, which
        // reports the token.
        shadowOf(login).callOnActivityResult(classic.requestCode, Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("email", "ann@example.com"));
        assertEquals("{\"email\":\"ann@example.com\",\"userId\":\"g-1\",\"profilePicUrl\":\"\",\"isLoggedIn\":true}", callback("kDoGoogleLoginSuccess").toString());
        assertTrue(login.isFinishing());

        // One Tap that can't start also falls back; a classic result without an account fails.
        login = googleLogin(true);
        assertFalse(login.isFinishing());
        classic = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).callOnActivityResult(classic.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(callback("kDoGoogleLoginFail").getString("error").startsWith("16"));
        assertTrue(login.isFinishing());
    }

    /**
     * Builds the request the Apple login page's client receives: a GET redirect in the main frame,
     * where only the URL varies.
     */
    private static WebResourceRequest request(String url)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Unity asks for an Apple login; returns the sign-in activity, showing Apple's page. */
    private AppleLoginActivity appleLogin()
    {
        // ClientId and RedirectUrl end up in the authorize URL that appleLoginReadsTheIdToken
        // checks.
        manager().SendMessageToNative(APPLE, "kDoAppleLogin", "{\"ClientId\":\"com.ralvonex.web\",\"RedirectUrl\":\"https://ballyplay.example/apple\"}");
        return Robolectric.buildActivity(AppleLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static void redirect(AppleLoginActivity login, String query)
    {
        WebView page = login.appleLoginWebView;
        // The redirect lands on RedirectUrl with the given query, which is where the client reads
        // success and id_token.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://ballyplay.example/apple?" + query));
    }

    @Test
    public void appleLoginReadsTheIdToken() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(APPLE);
        assertEquals("{\"userId\":\"\",\"isLoggedIn\":false}", callback("kDoAppleLoginInit").toString());
        AppleLoginActivity login = appleLogin();
        assertTrue(shadowOf(login.appleLoginWebView).getLastLoadedUrl().startsWith("https://appleid.apple.com/auth/authorize?client_id=com.ralvonex.web"
                + "&redirect_uri=https://ballyplay.example/apple&response_type=code&scope=name%20email&response_mode=form_post&state="));

        WebView page = login.appleLoginWebView;
        // Navigation within Apple's own pages is not overridden and reports nothing to Unity.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("https://appleid.apple.com/auth/authorize/signin?frame_id=1")));
        assertNull(callback("kDoAppleLoginFail"));

        // The sub value is chosen so that its URL-safe Base64 contains '-', which the next line
        // confirms. The success check therefore covers URL-safe decoding of the token's middle
        // segment.
        String payload = Base64.encodeToString("{\"sub\":\"001.x?>?\",\"email\":\"ann@example.com\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertTrue(payload.contains("-"));
        redirect(login, "success=true&id_token=eyJhbGciOiJSUzI1NiJ9." + payload + ".c2ln");
        // Success reports the token's sub as userId, together with its email.
        assertEquals("{\"userId\":\"001.x?>?\",\"isLoggedIn\":true,\"email\":\"ann@example.com\"}", callback("kDoAppleLoginSuccess").toString());
        assertTrue(login.isFinishing());

        manager().DestroyNativePlugin(APPLE);
        manager().CreateNativePlugin(APPLE);
        // After the plugin is recreated, only the stored userId comes back; init does not include
        // the email.
        assertEquals("{\"userId\":\"001.x?>?\",\"isLoggedIn\":true}", callback("kDoAppleLoginInit").toString());
        manager().SendMessageToNative(APPLE, "kDoAppleLogout", "");
        assertEquals("{\"isLoggedIn\":false}", callback("kDoAppleLogoutSuccess").toString());
        // Logout reports isLoggedIn false and removes appleLoginID from the LoginPreferences file.
        assertFalse(activity.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE).contains("appleLoginID"));
    }

    @Test
    public void appleLoginFailsWithoutAToken() throws Exception
    {
        startGame();
        manager().CreateNativePlugin(APPLE);
        callbacks();
        AppleLoginActivity login = appleLogin();
        // Three failures are raised in this order, and their callbacks are read back in the same
        // order: success=false, an empty id_token, then a back press that cancels the flow.
        redirect(login, "success=false");
        redirect(login, "success=true&id_token=");
        login.onBackPressed();
        assertEquals("We couldn't get the Auth Code", callback("kDoAppleLoginFail").getString("error"));
        assertEquals("Empty id_token", callback("kDoAppleLoginFail").getString("error"));
        assertEquals("The user canceled the sign-in flow.", callback("kDoAppleLoginFail").getString("error"));
        assertTrue(login.isFinishing());
    }
}
