// Stand-in for the Facebook SDK's LoginResult.
package com.facebook.login;

import java.util.Set;

/**
 * Unlike the Facebook SDK's LoginResult, this carries no access token or granted permissions.
 */
public class LoginResult
{
    private final Set<String> recentlyDeniedPermissions;

    LoginResult(Set<String> recentlyDeniedPermissions)
    {
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions()
    {
        return recentlyDeniedPermissions;
    }
}
