/*
 * Static helpers for the plugin: logging under one tag, copying a Godot Dictionary into an Android
 * Bundle, reading the debuggable flag, and checking or requesting permissions. putAllInDict passes
 * each entry to putGodotValue, which picks a Bundle setter by runtime type. Permission lookup goes
 * through getManifestPermissions and getPackageInfoCompat, which picks the PackageManager overload
 * by SDK level.
 */
package com.talmetia.godotFirebaseEssentials

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot

class Utils {

    companion object {
        fun logDebug(message: String?) {
            Log.d("GodotFirebaseEssentials", message!!)
        }

        fun logWarn(message: String?) {
            Log.w("GodotFirebaseEssentials", message!!)
        }

        /**
         * Copies every key's value into the bundle; a key already present there is overwritten.
         */
        fun putAllInDict(bundle: Bundle, keyValues: Dictionary) {
            val keys = keyValues.get_keys()
            for (key in keys) {
                val value = keyValues.get(key)
                putGodotValue(bundle, key, value)
            }

        }

        /**
         * Int is widened to Long, so 5 must be read back with getLong. Other non-null types, such
         * as a Float 1.5, become their toString text "1.5".
         */
        private fun putGodotValue(bundle: Bundle, key: String, value: Any?) {
            when (value) {
                is Boolean -> {
                    bundle.putBoolean(key, value)
                }

                is Int, is Long -> {
                    bundle.putLong(key, (value as Number).toLong())
                }

                is Double -> {
                    bundle.putDouble(key, value)
                }

                is String -> {
                    bundle.putString(key, value)
                }

                null -> {
                    // Null values are not stored
                }

                else -> {
                    bundle.putString(key, value.toString())
                }
            }
        }

        private const val MANIFEST_FLAGS: Int = PackageManager.GET_PERMISSIONS

        fun isDebuggable(context: Context) : Boolean{
            // A nonzero masked result means the debuggable bit is set.
            return (0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        }

        /**
         * Returns true only when pName matches a permission the manifest requests; runtime grant
         * state is not queried. An unresolvable package yields false.
         */
        fun hasPermissionGranted(pName: String, godot: Godot) : Boolean{

            try {
                val permissions = getManifestPermissions(godot.requireActivity())
                for (permission in permissions){
                    if(pName == permission){
                        return true
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                return false
            }

            return false

        }

        fun requestPermission(godot: Godot, pName: String, code: Int){
            // Below API 23 nothing happens; otherwise the result reaches the activity's permission
            // callback with this code.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
               godot.requireActivity().requestPermissions(arrayOf(pName), code)
            }
        }

        @Throws(PackageManager.NameNotFoundException::class)
        private fun getManifestPermissions(activity: Activity): Array<String> {
            val pkgInfo = getPackageInfoCompat(activity, activity.packageName, MANIFEST_FLAGS)
            // A manifest requesting no permissions gives null here, mapped to an empty array.
            return pkgInfo.requestedPermissions ?: arrayOf()
        }

        //Android 13+ support compat
        @Throws(PackageManager.NameNotFoundException::class)
        private fun getPackageInfoCompat(activity: Activity, packageName: String, flags: Int): PackageInfo {
            val pm: PackageManager = activity.packageManager
            // From API 33 the flags are wrapped in PackageInfoFlags instead of the deprecated int
            // overload.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                pm.getPackageInfo(packageName, flags)
            }
        }
    }
}
