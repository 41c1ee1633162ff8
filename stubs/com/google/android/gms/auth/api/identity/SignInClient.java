// Stand-in for Play services' One Tap SignInClient. beginSignIn answers with a screen to start for
// a result (action SIGN_IN, extras "serverClientId" and "autoSelect"); the credential comes back as
// that result's extras, and a result without one is an ApiException with CANCELED.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient
{
    public static final String SIGN_IN = "com.google.android.gms.auth.api.identity.SIGN_IN";

    private final Activity activity;

    SignInClient(Activity activity)
    {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request)
    {
        Intent intent = new Intent(SIGN_IN).setPackage(activity.getPackageName())
                .putExtra("serverClientId", request.googleIdTokenRequestOptions.serverClientId)
                .putExtra("autoSelect", request.autoSelectEnabled);
        return Tasks.forResult(new BeginSignInResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException
    {
        if (data == null || !data.hasExtra("id"))
        {
            throw new ApiException(Status.RESULT_CANCELED);
        }
        return new SignInCredential(data);
    }
}
