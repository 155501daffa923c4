// Stand-in for the Unity engine, the host that loads this library. Messages to the game are
// printed and kept in sentMessages instead of reaching a game object.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /**
     * Each message as "gameObject method message".
     */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        System.out.println("unity: " + line);
        sentMessages.add(line);
    }
}
