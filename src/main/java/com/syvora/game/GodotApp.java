/*
 * Activity that builds the engine object in onCreate and hands each permission result to it after
 * the platform's own handling. getGodot returns that same instance, which stays null until
 * onCreate has run.
 */
package com.syvora.game;

import android.app.Activity;
import android.os.Bundle;

import org.godotengine.godot.Godot;

/**
 * The game's activity: hosts the engine, which loads the plug-ins that the manifest names.
 */
public class GodotApp extends Activity {
    private Godot godot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        godot.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public Godot getGodot() {
        return godot;
    }
}
