// Stand-in for Play services' Identity (Google One Tap sign-in).
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public class Identity
{
    public static SignInClient getSignInClient(Activity activity)
    {
        return new SignInClient(activity);
    }
}
