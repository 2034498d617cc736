/*
 * Opens Android share sheets for text and images and sets the device wallpaper from an image file,
 * reporting wallpaper outcomes to Godot through share_wallpaper_set. Setting the wallpaper takes
 * two steps when SET_WALLPAPER is missing: setPicWallpaper requests the permission and keeps the
 * path in wallpaperPath. onRequestPermissionResult must then receive the permission result, after
 * which it either applies the path or reports false, and clears the pending path in both cases.
 */
package com.talmetia.godotFirebaseEssentials

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class Share(private var godot: Godot){

    companion object {
        /**
         * javaObjectType makes the signal's declared type java.lang.Boolean, matching the boxed
         * value passed to emitSignal.
         */
        val wallpaperSetSignal = SignalInfo("share_wallpaper_set", Boolean::class.javaObjectType)
    }

    private val SET_WALLPAPER_PERMISSION_CODE = 100
    /**
     * Only one pending path is kept, so a second request made before the result arrives overwrites
     * it.
     */
    private var wallpaperPath: String? = null

    /* init - Initialize Share module */
    init {
        Utils.logDebug("Share Module initialized!")
    }

    /* shareText - Opens native share dialog for text */
    fun shareText(title: String, subject: String, text: String){
        Utils.logDebug("shareText called")
        val shareIntent: Intent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        godot.startActivity(Intent.createChooser(shareIntent, title))
    }

    /* sharePic - Opens native share dialog for images */
    fun sharePic(path: String, title: String, subject: String, text: String){
        Utils.logDebug("sharePic called")
        val file: File = File(path)
        var uri: Uri
        try {
            // The authority is the package name, which has to match a FileProvider declared in the
            // manifest. Files outside its configured paths throw IllegalArgumentException, and
            // then no dialog opens.
            uri = FileProvider.getUriForFile(
                godot.requireContext(),
                godot.requireActivity().packageName,
                file
            )
        } catch (e: IllegalArgumentException) {
            Utils.logWarn("The selected file can't be shared: $path because: $e")
            return
        }
        val shareIntent: Intent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the chosen app read the content URI without holding its own storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        godot.requireActivity().startActivity(Intent.createChooser(shareIntent, title))
    }

    /* setPicWallpaper - Sets the given file as the device wallpaper, if the permission is set */
    fun setPicWallpaper(path: String) {
        Utils.logDebug("shareSetPicWallpaper called")

        if (ContextCompat.checkSelfPermission(godot.requireActivity(), Manifest.permission.SET_WALLPAPER) == PackageManager.PERMISSION_GRANTED) {
            setWallpaper(path)
        } else {
            Utils.requestPermission(godot, Manifest.permission.SET_WALLPAPER, SET_WALLPAPER_PERMISSION_CODE)
            wallpaperPath = path
        }
    }

    /* canSetPicWallpaper - Checks if the SET_WALLPAPER permission is set */
    fun canSetPicWallpaper(): Boolean {
        return Utils.hasPermissionGranted(Manifest.permission.SET_WALLPAPER, godot)
    }

    fun onRequestPermissionResult(requestCode: Int, grantResults: IntArray?) {
        // Only a granted result for SET_WALLPAPER_PERMISSION_CODE with a pending path applies the
        // wallpaper. Any other request code, a denial, an empty result array or a missing path
        // emits false.
        val pendingPath = wallpaperPath
        // If request is cancelled, the result arrays are empty.
        if (requestCode == SET_WALLPAPER_PERMISSION_CODE && pendingPath != null && grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            setWallpaper(pendingPath)
        } else {
            // Permission not granted or no wallpaper pending
            GodotPlugin.emitSignal(
                godot,
                "GodotFirebaseEssentials",
                wallpaperSetSignal,
                false
            )
        }

        // Cleared on every outcome so that a later result can never apply a stale path.
        wallpaperPath = null
    }

    /**
     * Each handled outcome emits exactly one share_wallpaper_set: false for a missing file, an
     * undecodable image or an IOException from setBitmap, and true on success.
     */
    private fun setWallpaper(path: String) {
        val file = File(path)
        if (file.exists()) {
            // decodeFile returns null for data it cannot decode, such as a non-image file.
            val bitmap = BitmapFactory.decodeFile(path)
            if (bitmap == null) {
                Utils.logWarn("Could not decode image: $path")
                GodotPlugin.emitSignal(
                    godot,
                    "GodotFirebaseEssentials",
                    wallpaperSetSignal,
                    false
                )
                return
            }
            val wallpaperManager = WallpaperManager.getInstance(godot.requireActivity())

            try {
                wallpaperManager.setBitmap(bitmap)
                GodotPlugin.emitSignal(
                    godot,
                    "GodotFirebaseEssentials",
                    wallpaperSetSignal,
                    true
                )
            } catch (ex: IOException) {
                Utils.logWarn(ex.toString())
                GodotPlugin.emitSignal(
                    godot,
                    "GodotFirebaseEssentials",
                    wallpaperSetSignal,
                    false
                )
            }
        } else {
            Utils.logWarn("File not found: $path")
            GodotPlugin.emitSignal(
                godot,
                "GodotFirebaseEssentials",
                wallpaperSetSignal,
                false
            )
        }
    }
}
