/*
 * Sends game events from Godot to Firebase Analytics in one of two forms. The first is a single
 * key-value pair under a fixed event name. The second is a named event whose parameters come from
 * a Godot Dictionary. Empty input is rejected with a warning and nothing is logged.
 */
package com.talmetia.godotFirebaseEssentials

import android.os.Bundle
import com.talmetia.godotFirebaseEssentials.Utils.Companion.logDebug
import com.talmetia.godotFirebaseEssentials.Utils.Companion.logWarn
import com.talmetia.godotFirebaseEssentials.Utils.Companion.putAllInDict
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot

class FirebaseAnalytics(godot: Godot) {
    private var analytics: com.google.firebase.analytics.FirebaseAnalytics

    init {
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(godot.requireContext())
        logDebug("Firebase Analytics initialized!")
    }

    fun analyticsSendCustom(key: String, value: String) {
        // Each pair is logged under the event name appEvent, so the pair (level, 3) logs appEvent
        // with parameter level=3.
        if (key.isNotEmpty() && value.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putString(key, value)
            this.analytics.logEvent("appEvent", bundle)
            logDebug("Logged event 'appEvent' '${bundle}'")
        } else {
            logWarn("Rejecting log with key $key and value $value, one or both are empty!")
        }
    }

    fun analyticsSendEvents(key: String, data: Dictionary) {
        // Here key is the event name itself, and putAllInDict turns the Dictionary entries into
        // its parameters.
        if (key.isNotEmpty() && data.isNotEmpty()) {
            val bundle = Bundle()
            putAllInDict(bundle, data)
            this.analytics.logEvent(key, bundle)
            logDebug("Logged event '$key' '$bundle'")
        } else {
            logWarn("Rejecting log with key $key and data $data, one or both are empty!")
        }
    }
}
