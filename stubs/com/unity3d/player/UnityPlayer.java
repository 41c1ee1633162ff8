// Stand-in for Unity's UnityPlayer (the engine that loads this plug-in): keeps the current activity
// and context, holds the game's view and logs every message sent to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer
{
    public static Activity currentActivity;
    public static Context currentContext;

    private final FrameLayout view;

    public UnityPlayer(Activity activity)
    {
        currentActivity = activity;
        currentContext = activity;
        view = new FrameLayout(activity);
        view.addView(new SurfaceView(activity));
    }

    public FrameLayout getView()
    {
        return view;
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
