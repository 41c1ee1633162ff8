// Stand-in for one page of a CleverTap inbox message:
// {"title","message","media","actionUrl","links":[{"url"}]}.
package com.clevertap.android.sdk.inbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class CTInboxMessageContent
{
    private final JSONObject data;

    public CTInboxMessageContent(JSONObject data)
    {
        this.data = data;
    }

    public String getTitle()
    {
        return data.optString("title");
    }

    public String getMessage()
    {
        return data.optString("message");
    }

    public String getMedia()
    {
        return data.optString("media");
    }

    public String getActionUrl()
    {
        return data.has("actionUrl") ? data.optString("actionUrl") : null;
    }

    public JSONArray getLinks()
    {
        return data.optJSONArray("links");
    }

    /**
     * A null link throws here, where CleverTap's getLinkUrl returns null.
     */
    public String getLinkUrl(JSONObject link)
    {
        return link.optString("url");
    }
}
