// Stand-in for the Unity engine's UnityPlayer: only what this plug-in calls. The host (Unity, or
// the example and the tests) sets currentActivity; UnitySendMessage prints the message as one line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
