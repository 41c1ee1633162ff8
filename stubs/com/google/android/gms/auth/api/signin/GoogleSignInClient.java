// Stand-in for Play services' GoogleSignInClient: the classic sign-in screen to start for a result
// (action SIGN_IN, extras "requestEmail" and "requestProfile"); signOut forgets the account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient
{
    public static final String SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options)
    {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent()
    {
        return new Intent(SIGN_IN).setPackage(context.getPackageName())
                .putExtra("requestEmail", options.email).putExtra("requestProfile", options.profile);
    }

    public Task<Void> signOut()
    {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
