// Stand-in for the Facebook SDK's GraphResponse: the body or the error the host answered with.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse
{
    private final JSONObject body;
    private final FacebookRequestError error;

    GraphResponse(JSONObject body, FacebookRequestError error)
    {
        this.body = body;
        this.error = error;
    }

    public JSONObject getJSONObject()
    {
        return body;
    }

    public FacebookRequestError getError()
    {
        return error;
    }
}
