// Stand-in for the Facebook SDK's AccessToken: the current token is the one the last login result
// gave (or the host set); a refresh answers with it, or fails when there is none.
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccessToken
{
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Date expires;

    public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> declinedPermissions, Date expires)
    {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.declinedPermissions = new HashSet<>(declinedPermissions);
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        current = accessToken;
    }

    /**
     * Answers synchronously with the unchanged current token; the SDK asks the server and can hand
     * back a token with new permissions or expiry.
     */
    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback)
    {
        if (current != null)
        {
            callback.OnTokenRefreshed(current);
        }
        else
        {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
        }
    }

    public String getToken()
    {
        return token;
    }

    public String getUserId()
    {
        return userId;
    }

    public Set<String> getPermissions()
    {
        return permissions;
    }

    public Set<String> getDeclinedPermissions()
    {
        return declinedPermissions;
    }

    public boolean isExpired()
    {
        return new Date().after(expires);
    }

    public interface AccessTokenRefreshCallback
    {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }
}
