// Stand-in for Play services' GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Carries only id, email and photo URL, unlike Play services' fuller account.
 */
public class GoogleSignInAccount
{
    private final String id;
    private final String email;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String email, Uri photoUrl)
    {
        this.id = id;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getId()
    {
        return id;
    }

    public String getEmail()
    {
        return email;
    }

    public Uri getPhotoUrl()
    {
        return photoUrl;
    }
}
