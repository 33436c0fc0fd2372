// Stand-in for the Unity engine's UnityPlayer, which hosts this plug-in in a game: the activity that
// Unity sets, and the messages that the plug-in sends back to the game's objects. Not part of the jar.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "gameObject.methodName: message", oldest first. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * This only records and prints the line, whereas Unity delivers it to the named GameObject's
     * method.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
