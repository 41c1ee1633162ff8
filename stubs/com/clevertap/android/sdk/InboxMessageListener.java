// Stand-in for CleverTap's inbox item click listener.
package com.clevertap.android.sdk;

import com.clevertap.android.sdk.inbox.CTInboxMessage;

public interface InboxMessageListener
{
    void onInboxItemClicked(CTInboxMessage message, int contentPageIndex, int buttonClickedIndex);
}
