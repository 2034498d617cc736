/*
 * Looks up the flashlight plug-in by its registered name once the host has started, and checks it
 * against Robolectric's camera service. With a camera added, the torch of camera "0" follows each
 * call; with no camera, the call must simply not throw.
 */
package com.syvora.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talmetia.godotFlashlight.GodotFlashlight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the torch. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {
    private final GameHost host = new GameHost();
    private GodotFlashlight flashlight;

    @Before
    public void start() throws Exception {
        host.start();
        flashlight = (GodotFlashlight) host.app.getGodot().getPlugins().get("GodotFlashlight");
    }

    @Test
    public void togglesTheTorchOfTheFirstCamera() {
        host.addCamera();

        flashlight.toggle_flashLight(true);
        assertTrue(host.torch());
        flashlight.toggle_flashLight(false);
        assertFalse(host.torch());
    }

    @Test
    public void withoutACameraNothingHappens() {
        flashlight.toggle_flashLight(true);
    }
}
