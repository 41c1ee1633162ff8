/*
 * Abstract base for native plugins driven from Unity. Subclasses supply the lifecycle hooks init,
 * Destroy and onActivityResult, and may override InitializeWithApplication and OnStop, which do
 * nothing by default. Requests enter through InvokeNativeMethod, which answers later, and
 * FetchDataFromNative, which returns a string immediately. Replies go through the
 * InvokeNativeCallback overloads, which wrap a method name and an optional payload in a JSON
 * envelope tagged with pluginName and deliver it to GameDelegate.PluginCallBack via
 * UnitySendMessage.
 */
package com.calnolin.rsplugin;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RSPlugin
{
    //Name for the Unity Side
    public String pluginName = "";

    public abstract void init();
    public abstract void Destroy();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public void InitializeWithApplication(Application application){}


    public abstract void InvokeNativeMethod(String name, String data);
    public abstract String  FetchDataFromNative(String name, String data);

    public void OnStop(){

    }


    /**
     * The payload is nested as a string, not an object. {"status":"true"} becomes
     * {"name":...,"method":...,"data":"{\"status\":\"true\"}"}, so the receiver has to parse
     * "data" a second time. A null payload simply leaves out the "data" key.
     */
    public void InvokeNativeCallback(String executeMethod, JSONObject data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", pluginName);
            jsonObject.put("method", executeMethod);
            if(data != null){
                jsonObject.put("data", data.toString());
            }

            UnityPlayer.UnitySendMessage("GameDelegate", "PluginCallBack", jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same envelope as the JSONObject overload, with an array payload stringified into "data".
     */
    public void InvokeNativeCallback(String executeMethod, JSONArray data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", pluginName);
            jsonObject.put("method", executeMethod);
            if(data != null){
                jsonObject.put("data", data.toString());
            }
            UnityPlayer.UnitySendMessage("GameDelegate", "PluginCallBack", jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an envelope with no "data" key, for events such as logout that carry no payload.
     */
    public void InvokeNativeCallback(String executeMethod) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", pluginName);
            jsonObject.put("method", executeMethod);
            UnityPlayer.UnitySendMessage("GameDelegate", "PluginCallBack", jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
