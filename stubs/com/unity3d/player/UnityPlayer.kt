/*
 * Stand-in for the Unity engine's UnityPlayer, which is not on these machines. It keeps the one
 * member the plug-in calls: UnitySendMessage prints each message on its own line and records it
 * in messages, where the example and the tests read what reached the Unity object.
 */
package com.unity3d.player

object UnityPlayer {
    val messages = mutableListOf<String>()

    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        val line = "$gameObject $method $message"
        println(line)
        messages.add(line)
    }
}
