/*
 * Godot plugin that lets game script switch the device torch on or off through the camera2
 * CameraManager, which is fetched once at construction on API 23 and newer.
 */
package com.talmetia.godotFlashlight;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class GodotFlashlight extends GodotPlugin {
    private final String TAG = "GodotFlashlight";
    private CameraManager mCameraManager;

    public GodotFlashlight(Godot godot) {
        super(godot);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On older API levels the manager stays null, so toggle_flashLight does nothing there.
            mCameraManager = (CameraManager) getGodot().requireActivity().getSystemService(Context.CAMERA_SERVICE);
        }
    }


    @UsedByGodot
    public void toggle_flashLight(boolean on){
        if(mCameraManager != null){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    try {
                        // Uses the first camera id; an empty list throws and ends in the catch
                        // below.
                        String objCameraId = mCameraManager.getCameraIdList()[0];
                        mCameraManager.setTorchMode(objCameraId, on);
                    } catch (Exception e) {
                        // Any failure is only logged at debug level, and the script gets no result
                        // back.
                        Log.d(TAG, String.valueOf (e));
                    }
        }
    }
    }

    @NonNull
    @Override
    public String getPluginName() {
        return "GodotFlashlight";
    }

}
