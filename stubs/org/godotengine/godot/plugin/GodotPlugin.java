// Stand-in for the Godot engine's GodotPlugin base class. Like the engine, emitSignal drops a
// signal that the plug-in did not register or whose arguments don't match its declared types.
package org.godotengine.godot.plugin;

import android.util.Log;

import org.godotengine.godot.Godot;

import java.util.Collections;
import java.util.Set;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Godot getGodot() {
        return godot;
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void emitSignal(Godot godot, String pluginName, SignalInfo signalInfo, Object... args) {
        GodotPlugin plugin = godot.getPlugins().get(pluginName);
        if (plugin == null || !plugin.getPluginSignals().contains(signalInfo)) {
            Log.w("godot", "Dropped signal " + signalInfo.getName() + ": not registered by " + pluginName);
            return;
        }
        Class<?>[] types = signalInfo.getParamTypes();
        boolean matches = args.length == types.length;
        for (int i = 0; matches && i < args.length; i++) {
            matches = types[i].isInstance(args[i]);
        }
        if (!matches) {
            Log.w("godot", "Dropped signal " + signalInfo.getName() + ": arguments don't match its types");
            return;
        }
        // Hands the signal to Godot.signalListener, while the real engine passes it to its native
        // side for game scripts.
        Godot.signalListener.accept(signalInfo.getName(), args);
    }
}
