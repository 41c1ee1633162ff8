package com.calnolin.rsplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.calnolin.rsbuildconfig.R;
import com.unity3d.player.UnityPlayer;

/**
 * Hand-off activity that runs Google sign-in for the plugin named in the "pluginName" extra. It
 * tries One Tap first and falls back to the classic GoogleSignIn flow, then writes results onto
 * the shared RSGoogleLoginManager.
 */
public class GoogleLoginActivity extends Activity {

	private static final String TAG = "GoogleLoginActivity"; 
	/**
	 * REQ_ONE_TAP (2) and RC_SIGN_IN (7) must stay distinct, since onActivityResult routes on
	 * them.
	 */
	private static final int REQ_ONE_TAP = 2;
	private BeginSignInRequest signInRequest;
	private BeginSignInRequest signUpRequest;

	RSGoogleLoginManager loginManager = null;
	String pluginName = "";
	
    // The request code can be whatever you like; it's recognised when the result of the intent arrives. 
    final int RC_SIGN_IN = 7;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The launching intent must carry extras; if it has none, extras is null and getString
		// throws here.
		Bundle extras = getIntent().getExtras();
		pluginName = extras.getString("pluginName");

		// The cast assumes the plugin registered under this name is an RSGoogleLoginManager, and
		// every later step assumes it is non-null.
		loginManager = (RSGoogleLoginManager) RSPluginManager.getInstance().GetPlugin(pluginName);

		// Kept on the manager so onActivityResult decodes the returned intent with the same
		// client.
		loginManager.oneTapClient = Identity.getSignInClient(this);
		signInRequest = BeginSignInRequest.builder()
			.setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
			.setSupported(true).build())
			.setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
			.setSupported(true)
			// Your server's client ID, not your Android client ID.
			.setServerClientId(getString(R.string.default_web_client_id))
			// Show all accounts on the device, not only previously used ones.
			.setFilterByAuthorizedAccounts(false)
			.build())
			// Automatically sign in when exactly one credential is retrieved.
			.setAutoSelectEnabled(true)
			.build();

			// Both listeners are bound to this activity, so they are dropped if it is destroyed
			// before the task completes.
			loginManager.oneTapClient.beginSignIn(signInRequest)
       		.addOnSuccessListener(this, new OnSuccessListener<BeginSignInResult>() {
           		@Override
           		public void onSuccess(BeginSignInResult result) {
           		    try {
           		        startIntentSenderForResult(
           		            result.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
           		            null, 0, 0, 0);
           		    } catch (IntentSender.SendIntentException e) {
           		     	OnOneTapFailed();
           		    }
           		}
       		})
       		.addOnFailureListener(this, new OnFailureListener() {
           		@Override
           		public void onFailure(Exception e) {
           		    // One Tap is unavailable; fall back to the classic sign-in flow.
           		    OnOneTapFailed();
           		}
       		});
	}

	/**
	 * Classic sign-in fallback, used when One Tap can't start, fails, or returns only a saved
	 * password.
	 */
	public void OnOneTapFailed() {
		
        // The user hasn't signed in before, or they have since
        // signed out.

        loginManager.userId = "";
        // Setup is posted to the Unity activity's UI thread. The launch uses this activity's
        // startActivityForResult, so the result arrives here as RC_SIGN_IN.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        public void run() {
        		// Configure sign-in to request the user's ID, email address, and basic
        		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        		loginManager.googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        			.requestEmail()
        			.requestProfile()
        			.build();
			//Build a GoogleSignInClient with the options specified by gso. 

        		loginManager.mGoogleSignInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity,loginManager.googleSignInOptions);

				Intent signInIntent = loginManager.mGoogleSignInClient.getSignInIntent();
				startActivityForResult(signInIntent, RC_SIGN_IN);
        	}
      	});
      	// Finishes once the RC_SIGN_IN result is handled: a finishing activity gets no result.

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle the result from sign in process.
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than the two known ones are ignored.
        switch (requestCode) {
            case REQ_ONE_TAP:
                try {
                    // Throws ApiException when the user cancels or the request fails; the catch
                    // below sorts these by status code.
                    SignInCredential credential = loginManager.oneTapClient.getSignInCredentialFromIntent(data);
                    if(credential != null){
                        String idToken = credential.getGoogleIdToken();
                        String username = credential.getId();
                        String password = credential.getPassword();
                        String picUrl = "";
                        if(credential.getProfilePictureUri() != null)
                            picUrl = credential.getProfilePictureUri().toString();
                        if (idToken !=  null) {
                            // Got an ID token from Google.

					loginManager.userId = idToken;
					loginManager.email = username;
					loginManager.profilePicUrl = picUrl;

					SharedPreferences preferences = getSharedPreferences(loginManager.loginPreferencesGoogle, MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(loginManager.google_LoginIDToken, loginManager.userId);
					// commit() writes synchronously, so the token is stored before LoginSuccess is
					// reported.
					editor.commit();

					loginManager.isSignIn = true;
					loginManager.LoginSuccess();

                        } else if (password != null) {
                            // Saved password credentials aren't used; fall back
                            // to the classic sign-in flow.
                            OnOneTapFailed();
                            return;
                        }
                    }
                }catch (ApiException e) {
                    // Only a cancel is reported to the plugin as a failure. Network and other
                    // errors retry through the classic flow.
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.CANCELED:
                            // One-tap dialog was closed. Don't re-prompt the user.
                            finish();
                            loginManager.LoginFailed("User Cancelled");
                            return;
                        case CommonStatusCodes.NETWORK_ERROR:
                            OnOneTapFailed();
                            return;
                        default:
		 			OnOneTapFailed();
		 			return;
                    }
                }

		   	// Reached after a token login or a null credential; the activity closes in each case.
		   	finish();

                break;
		case RC_SIGN_IN:
			// Decoding and reporting of the classic result is left to the manager.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			loginManager.handleSignInResult(task);
		   	finish();
		   	break;
        }

    }
	
}
