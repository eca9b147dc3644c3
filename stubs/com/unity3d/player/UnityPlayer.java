// Stand-in for the Unity engine's UnityPlayer, which a game supplies: it only logs each message
// (tag "Unity") so that a run shows what the game would receive. It is left out of the jar.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
