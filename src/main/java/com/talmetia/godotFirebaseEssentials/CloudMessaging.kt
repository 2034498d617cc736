/*
 * Subscribes and unsubscribes the device from Firebase Cloud Messaging topics for a Godot plugin.
 * Constructing it starts an asynchronous request for the Firebase Installations auth token. Each
 * topic call reports its outcome to Godot through a signal that carries the topic name and a
 * success flag. Results arrive in completion listeners, so callers learn them only through the
 * signals, never through return values.
 */
package com.talmetia.godotFirebaseEssentials

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.talmetia.godotFirebaseEssentials.Utils.Companion.logDebug
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin.emitSignal
import org.godotengine.godot.plugin.SignalInfo

class CloudMessaging(private var godot: Godot) {

    /**
     * Holds the installation auth token once the init request succeeds; it stays empty until the
     * listener runs, and stays empty if the request fails.
     */
    var token = ""

    companion object {
        /**
         * The arguments are the topic name and the boxed Boolean class, matching the boxed true or
         * false that emitSignal receives.
         */
        val subscribedSignal = SignalInfo(
            "cloud_messaging_subscribed",
            String::class.java,
            Boolean::class.javaObjectType
        )
        val unsubscribedSignal = SignalInfo(
            "cloud_messaging_unsubscribed",
            String::class.java,
            Boolean::class.javaObjectType
        )
    }

    init {

        // Passing true forces a fresh token instead of a cached one.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful && task.result != null) {
                token = task.result.token
                logDebug("CloudMessaging: Installation auth token: " + task.result.token)
            } else {
                logDebug("CloudMessaging: Unable to get Installation auth token")
            }
        }
        logDebug("Firebase Cloud Messaging initialized!")

    }

    fun subscribeToTopic(topicName: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        emitSignal(this.godot, "GodotFirebaseEssentials", subscribedSignal, topicName, true)
                        logDebug("CloudMessaging subscribeToTopic() $topicName")
                    } else {
                        emitSignal(this.godot, "GodotFirebaseEssentials", subscribedSignal, topicName, false)
                        logDebug("CloudMessaging subscribeToTopic() Failed to subscribe to $topicName")
                    }
                }
    }

    fun unsubscribeFromTopic(topicName: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                .addOnCompleteListener { task ->
                    emitSignal(this.godot, "GodotFirebaseEssentials", unsubscribedSignal, topicName, task.isSuccessful)
                    logDebug("CloudMessaging unsubscribeFromTopic() $topicName")
                }
    }

}
