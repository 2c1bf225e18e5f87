// Stand-in for Unity's Android player, the host that loads this plug-in in the game. Unity is not
// rebuilt here: this holds only the members the plug-in calls, and logs what would reach the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity; the host sets it. */
    public static Activity currentActivity;

    /** Calls method on the game object in the game's scene; here the call is logged under "Unity". */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // No game object receives anything here; only the log keeps it.
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
