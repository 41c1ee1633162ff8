// Stand-in for CleverTap's push permission answer listener.
package com.clevertap.android.sdk;

public interface PushPermissionResponseListener
{
    void onPushPermissionResponse(boolean accepted);
}
