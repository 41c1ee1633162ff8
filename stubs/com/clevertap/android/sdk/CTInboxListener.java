// Stand-in for CleverTap's inbox listener.
package com.clevertap.android.sdk;

public interface CTInboxListener
{
    void inboxDidInitialize();

    void inboxMessagesDidUpdate();
}
