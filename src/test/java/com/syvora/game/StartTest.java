package com.syvora.game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        GodotApp app = Robolectric.buildActivity(GodotApp.class).setup().get();
        System.out.println("PKG " + app.getPackageName() + " " + app.getGodot().getPlugins().keySet());
        assertEquals(2, app.getGodot().getPlugins().size());
    }
}
