// Stand-in for the Godot engine's Dictionary: a script's dictionary as a Java map.
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
    public String[] get_keys() {
        return keySet().toArray(new String[0]);
    }
}
