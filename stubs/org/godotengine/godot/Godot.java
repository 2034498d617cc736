// Stand-in for the Godot engine's Godot class (the native engine can't run here): it loads the
// plug-ins that the app manifest names, gives them the activity, and hands their signals to a
// listener instead of a game script.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.godotengine.godot.plugin.GodotPlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class Godot {
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v1.";
    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
    /** Receives each signal that passes the engine's checks: its name and its arguments. */
    public static BiConsumer<String, Object[]> signalListener = (name, args) -> { };

    public Godot(Activity activity) {
        this.activity = activity;
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            for (String key : metaData.keySet()) {
                if (key.startsWith(PLUGIN_PREFIX)) {
                    GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                            .getConstructor(Godot.class).newInstance(this);
                    plugins.put(plugin.getPluginName(), plugin);
                    Log.i("godot", "Loaded plug-in " + plugin.getPluginName());
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unable to load the plug-ins", e);
        }
    }

    public Map<String, GodotPlugin> getPlugins() {
        return plugins;
    }

    public Activity requireActivity() {
        return activity;
    }

    public Context requireContext() {
        return activity;
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (GodotPlugin plugin : plugins.values()) {
            plugin.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
