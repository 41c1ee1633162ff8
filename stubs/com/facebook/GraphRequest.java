// Stand-in for the Facebook SDK's GraphRequest. Requests wait until the host answers them with
// respond (a JSON body or an error); the stand-in never answers by itself.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GraphRequest
{
    private static final List<GraphRequest> pending = new ArrayList<>();

    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
    {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters)
    {
        this.parameters = parameters;
    }

    public void executeAsync()
    {
        pending.add(this);
    }

    /**
     * Host side: answers the oldest waiting request for graphPath with body, or with errorMessage
     * when body is null. Returns that request's parameters, or null when none was waiting.
     */
    public static Bundle respond(String graphPath, JSONObject body, String errorMessage)
    {
        for (GraphRequest request : pending)
        {
            if (request.graphPath.equals(graphPath))
            {
                pending.remove(request);
                request.callback.onCompleted(new GraphResponse(body, body == null ? new FacebookRequestError(errorMessage) : null));
                return request.parameters == null ? new Bundle() : request.parameters;
            }
        }
        return null;
    }

    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
