// Stand-in for Play services' SignInCredential, read from the One Tap result's extras "id",
// "googleIdToken", "password" and "profilePictureUri".
package com.google.android.gms.auth.api.identity;

import android.content.Intent;
import android.net.Uri;

public class SignInCredential
{
    private final Intent data;

    SignInCredential(Intent data)
    {
        this.data = data;
    }

    public String getId()
    {
        return data.getStringExtra("id");
    }

    public String getGoogleIdToken()
    {
        return data.getStringExtra("googleIdToken");
    }

    public String getPassword()
    {
        return data.getStringExtra("password");
    }

    public Uri getProfilePictureUri()
    {
        String uri = data.getStringExtra("profilePictureUri");
        return uri == null ? null : Uri.parse(uri);
    }
}
