// Stand-in for Unity's UnityPlayer (shipped in Unity's own jar): holds currentActivity and
// records every UnitySendMessage in `messages` so a run can read it.
package com.unity3d.player

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * No engine receives messages here: each call is only recorded and printed, unlike Unity's native
 * delivery to a game object.
 */
class UnityPlayer {
    companion object {
        @JvmField var currentActivity: Activity? = null
        @JvmField val messages = CopyOnWriteArrayList<Triple<String, String, String>>()

        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, message: String) {
            messages += Triple(gameObject, method, message)
            println("UnitySendMessage $gameObject.$method: $message")
        }
    }
}
