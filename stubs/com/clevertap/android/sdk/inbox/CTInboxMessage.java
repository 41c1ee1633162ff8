// Stand-in for CleverTap's inbox message, read from the JSON the host delivered:
// {"id","date","expires" (epoch seconds, 0 = never),"isRead","content":[{...}]}.
package com.clevertap.android.sdk.inbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Each getter here reads the wrapped JSON when called, so later edits to it show through;
 * CleverTap's class parses it once when built.
 */
public class CTInboxMessage
{
    private final JSONObject data;

    public CTInboxMessage(JSONObject data)
    {
        this.data = data;
    }

    public String getMessageId()
    {
        return data.optString("id");
    }

    public ArrayList<CTInboxMessageContent> getInboxMessageContents()
    {
        ArrayList<CTInboxMessageContent> contents = new ArrayList<>();
        JSONArray array = data.optJSONArray("content");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            contents.add(new CTInboxMessageContent(array.optJSONObject(i)));
        }
        return contents;
    }

    public boolean isRead()
    {
        return data.optBoolean("isRead");
    }

    public long getDate()
    {
        return data.optLong("date");
    }

    public long getExpires()
    {
        return data.optLong("expires");
    }
}
