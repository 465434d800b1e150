// Stand-in for the Unity engine's UnityPlayer, which is not served: it holds the current activity
// and logs each message the game would receive (tag "Unity"), so a run shows them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity instead calls methodName on that GameObject.
        Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
