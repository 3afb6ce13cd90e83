// Stand-in for the Unity engine's player (the engine is not part of this project): a plain view
// that records the current activity and logs each message the Java layer sends to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    public UnityPlayer(Activity activity)
    {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        // This stub only logs, whereas in Unity the call invokes the named method on the named
        // GameObject.
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    public void quit()
    {
        Log.i("Unity", "quit");
    }
}
