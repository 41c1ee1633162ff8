// Stand-in for the Facebook SDK's LoginManager. A login starts an activity for a result (request
// code LOGIN_REQUEST_CODE, the asked permissions in the "permissions" extra); a RESULT_OK answer
// carries the new token as extras "token", "userId", "permissions" and "declinedPermissions"
// (string lists) and becomes the current AccessToken, valid for 60 days.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginManager
{
    public static final int LOGIN_REQUEST_CODE = 0xface;
    private static LoginManager instance;

    private final Set<String> askedPermissions = new HashSet<>();

    public static LoginManager getInstance()
    {
        if (instance == null)
        {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, callback, data -> {
            List<String> declined = listExtra(data, "declinedPermissions");
            AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"),
                    listExtra(data, "permissions"), declined, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000)));
            Set<String> recentlyDenied = new HashSet<>(askedPermissions);
            recentlyDenied.retainAll(declined);
            return new LoginResult(recentlyDenied);
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
    {
        askedPermissions.clear();
        askedPermissions.addAll(permissions);
        Intent intent = new Intent("com.facebook.login.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
    }

    private static List<String> listExtra(Intent data, String name)
    {
        List<String> list = data.getStringArrayListExtra(name);
        return list == null ? new ArrayList<>() : list;
    }
}
