// Stand-in for Play services' BeginSignInResult: the One Tap screen to start for a result.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public class BeginSignInResult
{
    private final PendingIntent pendingIntent;

    BeginSignInResult(PendingIntent pendingIntent)
    {
        this.pendingIntent = pendingIntent;
    }

    public PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }
}
