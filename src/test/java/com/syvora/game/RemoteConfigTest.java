/*
 * Starts the game host, gives the Firebase plug-in four defaults of different types, then checks
 * that remote_config_loaded has been signalled and that each typed getter returns its default.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials;

import org.godotengine.godot.Dictionary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: remote config. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void loadsAtStartThenGivesTheDefaults() throws Exception {
        GameHost host = new GameHost();
        host.start();
        GodotFirebaseEssentials essentials = host.essentials();
        Dictionary defaults = new Dictionary();
        defaults.put("ads", true);
        defaults.put("speed", 1.5);
        defaults.put("lives", 3);
        defaults.put("greeting", "hello");

        // Defaults are set after start, so the getters below read the values stored by this call.
        essentials.remote_config_set_defaults(defaults);

        assertTrue(host.signals.contains("remote_config_loaded[]"));
        assertTrue(essentials.remote_config_loaded());
        assertTrue(essentials.remote_config_get_boolean("ads"));
        // 1.5 is exact in binary, so a zero tolerance holds whether the value travels as a float
        // or a double.
        assertEquals(1.5f, essentials.remote_config_get_double("speed"), 0f);
        assertEquals(3, essentials.remote_config_get_int("lives"));
        assertEquals("hello", essentials.remote_config_get_string("greeting"));
    }
}
