/*
 * Passes deep link URIs to a Unity object. The most recent link is held back until the Unity side
 * calls DeepLinkReceiverIsAlive, and only one link is buffered at a time, with an empty string
 * meaning none is pending.
 */
package com.syrenor.libs.billing.unity;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class DeepLinkSender {
    static final String TARGET_GAMEOBJECT = "ApolloDeepLinkListener";
    static final String TARGET_METHOD = "onDeepLinkReceived";

    static String bufferedDeepLink = "";
    static Boolean deepLinkListenerIsInitialized = false;


    public static void DeepLinkReceiverIsAlive() {
        deepLinkListenerIsInitialized = true;
        // Sends the pending link once and clears it, so it is not sent again.
        if (!bufferedDeepLink.isEmpty()) {
            UnityPlayer.UnitySendMessage(TARGET_GAMEOBJECT, TARGET_METHOD, bufferedDeepLink);
            bufferedDeepLink = "";
        }
    }

    public static void NotifyReceivedDeepLink(Uri deeplink) {
        if (deeplink == null) {
            return;
        }
        if (deepLinkListenerIsInitialized) {
            UnityPlayer.UnitySendMessage(TARGET_GAMEOBJECT, TARGET_METHOD, deeplink.toString());
        } else {
            // Overwrites any link still waiting, so an earlier unsent link is lost.
            bufferedDeepLink = deeplink.toString();
        }
    }
}
