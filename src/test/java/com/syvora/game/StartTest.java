/*
 * Starts the game host and checks that the engine holds both plug-ins named in the app manifest,
 * each found under its plug-in name and built as the expected class.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;

import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials;
import com.talmetia.godotFlashlight.GodotFlashlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void gameStartLoadsBothPluginsFromTheManifest() throws Exception {
        GodotApp app = new GameHost().start();

        assertEquals(GodotFirebaseEssentials.class, app.getGodot().getPlugins().get("GodotFirebaseEssentials").getClass());
        assertEquals(GodotFlashlight.class, app.getGodot().getPlugins().get("GodotFlashlight").getClass());
    }
}
