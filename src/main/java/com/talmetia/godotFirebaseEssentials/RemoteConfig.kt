/*
 * Wraps Firebase Remote Config for Godot. Construction sets a one-hour minimum fetch interval,
 * then fetches and activates the values and emits remote_config_loaded once they are active. The
 * getters read whatever values are active at call time, so before loading they return the defaults
 * from setDefaults.
 */
package com.talmetia.godotFirebaseEssentials

import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.util.HashMap
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class RemoteConfig(private var godot: Godot) {

	private var _loaded: Boolean = false
	private val mFirebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
	companion object {
		val loadedSignal = SignalInfo("remote_config_loaded")
	}
	
	init {
        // The fetch is chained inside the settings listener so that it uses the new interval. If
        // applying the settings fails, no fetch runs and loaded() stays false. Both listeners are
        // tied to the activity.
        mFirebaseRemoteConfig.setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder()
			.setMinimumFetchIntervalInSeconds(3600)
			.build())
				.addOnCompleteListener(godot.requireActivity()) { task:Task<Void?> ->
					if (task.isSuccessful) {
						mFirebaseRemoteConfig.fetchAndActivate()
							.addOnCompleteListener(godot.requireActivity()) { task:Task<Boolean> ->
								if (task.isSuccessful) {
									val updated = task.result
									Utils.logDebug("RemoteConfig params updated: $updated")
									_loaded = true
									GodotPlugin.emitSignal(godot, "GodotFirebaseEssentials", loadedSignal)
								} else {
									Utils.logDebug("RemoteConfig update failed!")
								}
							}
						Utils.logDebug("Firebase Remote Config initialized!")
					}
				}
	}
	fun getBoolean(pname: String): Boolean {
        return mFirebaseRemoteConfig.getBoolean(pname)
	}
	fun getDouble(pname: String): Float {
        // Narrowed to Float for the Godot side.
        return mFirebaseRemoteConfig.getDouble(pname).toFloat()
	}
	fun getInt(pname: String): Int {
        // The Long is narrowed to Int, so values outside Int range lose their high bits.
        return mFirebaseRemoteConfig.getLong(pname).toInt()
	}
	fun getString(pname: String): String {
        return mFirebaseRemoteConfig.getString(pname)
	}
	fun loaded(): Boolean {
		return _loaded
	}
	fun setDefaults(defs: Dictionary) {
        val params: MutableMap<String, Any> = HashMap()
        for (key in defs.get_keys()) {
            // A null value throws here through !!.
            val value = defs[key]!!
            params[key] = value
        }
        mFirebaseRemoteConfig.setDefaultsAsync(params)
	}
}
