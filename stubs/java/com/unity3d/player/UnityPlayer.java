// Stand-in for the Unity engine's UnityPlayer (not the project's code): the host sets the activity,
// and each message the game would receive is printed as one line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's activity, set by the host. */
    public static Activity currentActivity;

    /** Prints the message as the game object's method would receive it. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
