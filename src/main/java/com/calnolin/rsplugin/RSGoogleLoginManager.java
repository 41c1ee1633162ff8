/*
 * Tracks a Google account sign-in for the Unity side and reports it through callbacks. init
 * restores state from the last signed-in Google account, or failing that from a user id stored in
 * the loginPreferencesGoogle preferences, then sends kDoGoogleLoginInit with email, userId,
 * profilePicUrl and isLoggedIn. Login starts GoogleLoginActivity with the plugin name as an extra,
 * and handleSignInResult turns a completed sign-in task into a success or failure callback. Logout
 * clears the stored id and local fields, then signs out the Google client on the UI thread and
 * reports kDoGoogleLogoutSuccess when that task completes.
 */
package com.calnolin.rsplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class RSGoogleLoginManager extends RSPlugin {
    String kRSS_Native_DoGoogleLogin = "kDoGoogleLogin";
    String kRSS_Native_DoGoogleLoginInit = "kDoGoogleLoginInit";
    String kRSS_Native_DoGoogleLoginSuccess = "kDoGoogleLoginSuccess";
    String kRSS_Native_DoGoogleLoginFail = "kDoGoogleLoginFail";

    String kRSS_Native_DoGoogleLogout = "kDoGoogleLogout";
    String kRSS_Native_DoGoogleLogoutSuccess = "kDoGoogleLogoutSuccess";


    /**
     * Names the preference file and key for a stored user id. This class reads and removes that
     * key but never writes it.
     */
    public final String loginPreferencesGoogle = "loginPreferencesGoogle";
    public final String google_LoginIDToken = "googleLoginIDToken";

    /**
     * Account state shared by init, UpdateAccount and the login callbacks. DoGoogleLogout clears
     * email, userId and isSignIn but leaves profilePicUrl.
     */
    public String userId = "";
    public String email = "";
    public boolean isSignIn = false;
    public String profilePicUrl = "";

    public SignInClient oneTapClient;
    GoogleSignInClient mGoogleSignInClient;
    GoogleSignInOptions googleSignInOptions;

    /**
     * instance is just this, so GetInstance returns the object it is called on.
     */
    private RSGoogleLoginManager instance = this;

    /**
     * The constructor is package-private, so only classes in this package can create the plugin.
     */
    RSGoogleLoginManager() {
    }

    public RSGoogleLoginManager GetInstance(){
        return instance;
    }

    @Override
    public void init() {
        try {
            // getLastSignedInAccount returns null when no account is cached. A non-null account
            // fills the fields through UpdateAccount.
            GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(UnityPlayer.currentActivity);

            if (signInAccount != null) {
                UpdateAccount(signInAccount);
            } else {
                // Normally, when a user logs out, you clear the preference that binds you to their account
                // if user don't sign in to google play ,  userid would be ""
                SharedPreferences sharedpreferences = UnityPlayer.currentActivity.getSharedPreferences(loginPreferencesGoogle, Context.MODE_PRIVATE);
                userId = sharedpreferences.getString(google_LoginIDToken, "");
                // A stored id alone marks the user as signed in, even though email and
                // profilePicUrl stay empty.
                if(!userId.equals("")){
                    isSignIn = true;
                }
            }

            JSONObject retObject  = new JSONObject();
            try {
                retObject.put("email",email);
                retObject.put("userId",userId);
                retObject.put("profilePicUrl",profilePicUrl);
                retObject.put("isLoggedIn",isSignIn);
            } catch (JSONException e) {
            }

            // Sent whether or not the user is signed in. isLoggedIn is a JSON boolean here, not a
            // string.
            InvokeNativeCallback(kRSS_Native_DoGoogleLoginInit, retObject );

        } catch (Exception e) {
        }
    }

    @Override
    public void Destroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void InvokeNativeMethod(String methodName, String data) {
        // Any exception from the handlers is printed and swallowed, and an unknown name does
        // nothing; either way the Unity side gets no reply.
        try {

            if (methodName.equals(kRSS_Native_DoGoogleLogin)) {
                DoGoogleLogin();
            } else if (methodName.equals(kRSS_Native_DoGoogleLogout)) {
                DoGoogleLogout();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public String  FetchDataFromNative(String message, String data) {
        // This plugin answers no synchronous queries, so every message returns an empty string.
        return "";
    }

    /**
     * Resets profilePicUrl before copying, so an account without a photo leaves it empty rather
     * than keeping the previous account's URL.
     */
    public void UpdateAccount(GoogleSignInAccount signInAccount){
        isSignIn = true;
        userId = signInAccount.getId();
        profilePicUrl = "";
        if(signInAccount.getPhotoUrl()!=null){
            profilePicUrl = signInAccount.getPhotoUrl().toString();
        }
        email = signInAccount.getEmail();
    }

    public void DoGoogleLogin()
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, GoogleLoginActivity.class);
        // Passes pluginName as the "pluginName" extra. DoGoogleLogin itself returns without
        // reporting anything.
        intent.putExtra("pluginName",pluginName);
        UnityPlayer.currentActivity.startActivity(intent);
    }
    public void DoGoogleLogout(){
        // Local state and the stored id are cleared before the Google sign-out starts, so the
        // plugin reads as signed out even if that sign-out later fails.
        isSignIn = false;
        SharedPreferences sharedpreferences = UnityPlayer.currentActivity.getSharedPreferences(loginPreferencesGoogle, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(google_LoginIDToken);
        editor.commit();

        email="";
        userId ="";

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public  void  run() {

                // The options and client are created on first logout and reused by later ones.
                if (googleSignInOptions == null) {
                    // Configure sign-in to request the user's ID, email address, and basic
                    // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                    googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestProfile()
                            .build();
                }

                if(mGoogleSignInClient == null){
                    mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, googleSignInOptions);
                }

                mGoogleSignInClient.signOut()
                        .addOnCompleteListener( new OnCompleteListener<Void>() {
                            // The logout-success callback is sent on completion whether or not the
                            // task succeeded.
                            @Override
                            public void onComplete(Task<Void> task) {
                                //Lets inform Unity
                                InvokeNativeCallback(kRSS_Native_DoGoogleLogoutSuccess);
                            }
                        });
                // The toast appears right after sign-out is requested, before the task completes.
                Toast.makeText( UnityPlayer.currentActivity,"SignOut Completed", Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult with ApiException.class rethrows a failed sign-in as ApiException, which
            // is reported as kDoGoogleLoginFail with its message. Otherwise success is reported,
            // even when the account is null and the fields keep their earlier values.
            GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
            if (signInAccount != null) {
                UpdateAccount(signInAccount);

            }
            LoginSuccess();
        } catch (ApiException e) {
            LoginFailed(e.getLocalizedMessage());
        }
    }

    public void LoginSuccess() {
        JSONObject retObject  = new JSONObject();
        try {
            retObject.put("email",email);
            retObject.put("userId",userId);
            retObject.put("profilePicUrl",profilePicUrl);
            retObject.put("isLoggedIn",isSignIn);
        } catch (JSONException e) {
        }
        InvokeNativeCallback(kRSS_Native_DoGoogleLoginSuccess, retObject );
    }

    public void LoginFailed(String error){
        JSONObject retObject  = new JSONObject();
        try {
            // The failure payload carries the current isSignIn, which can still be true from an
            // earlier session.
            retObject.put("isLoggedIn",isSignIn);
            retObject.put("error",error);
        } catch (JSONException e) {
        }
        InvokeNativeCallback(kRSS_Native_DoGoogleLoginFail, retObject );
    }
}
