/*
 * Drives the Firebase plug-in's text sharing, picture sharing and wallpaper calls through a
 * started game host, then inspects what Robolectric recorded: started intents, permission
 * requests, the wallpaper bitmap and the host's collected signals.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Jobs 6 to 8: sharing text and pictures, and setting the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh host and signal list.
     */
    private final GameHost host = new GameHost();

    /**
     * Takes the next intent started on the application from Robolectric's queue, or null when none
     * was started.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * True once a bitmap has been recorded for the system wallpaper.
     */
    private boolean wallpaperSet() {
        return shadowOf(WallpaperManager.getInstance(host.app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null;
    }

    @Before
    public void start() throws Exception {
        host.start();
    }

    @Test
    public void shareTextOpensAChooserForPlainText() {
        host.essentials().share_text("Share", "My score", "I scored 42!");

        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 42!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharePicOpensAChooserWithTheProvidersUri() throws Exception {
        // The saved picture must map to the content URI asserted below, so it has to lie under a
        // path the provider shares.
        String path = host.savePicture("shot.png").getPath();

        host.essentials().share_pic(path, "Share", "My picture", "Look");

        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.syvora.game/files/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharePicRefusesAFileOutsideTheProvidersPaths() throws Exception {
        // createTempFile writes to the JVM's temp directory, outside the paths the provider
        // shares, so no chooser should start.
        File outside = File.createTempFile("shot", ".png");

        host.essentials().share_pic(outside.getPath(), "Share", "My picture", "Look");

        assertNull(nextStarted());
    }

    @Test
    public void wallpaperAsksForThePermissionThenSetsThePicture() throws Exception {
        String path = host.savePicture("shot.png").getPath();
        assertTrue(host.essentials().can_set_pic_wallpaper());

        host.essentials().share_set_pic_wallpaper(path);
        // Exactly one permission, SET_WALLPAPER, must be requested; comparing lists checks both
        // content and count.
        assertEquals(List.of(Manifest.permission.SET_WALLPAPER),
                List.of(shadowOf(host.app).getLastRequestedPermission().requestedPermissions));
        assertTrue(host.answerPermission(true));

        assertTrue(wallpaperSet());
        // The full list pins the order and shows that no signal other than this one followed the
        // start's remote_config_loaded.
        assertEquals(List.of("remote_config_loaded[]", "share_wallpaper_set[true]"), host.signals);
    }

    @Test
    public void wallpaperIsNotSetWhenThePermissionIsDenied() throws Exception {
        host.essentials().share_set_pic_wallpaper(host.savePicture("shot.png").getPath());
        host.answerPermission(false);

        assertFalse(wallpaperSet());
        assertTrue(host.signals.contains("share_wallpaper_set[false]"));
    }

    @Test
    public void wallpaperFailsForAMissingOrUndecodableFile() throws Exception {
        // The permission is granted before the calls and no answer is given, so each false below
        // comes from the file itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER);
        // A text file under a .png name exists but can't be decoded as a picture.
        File text = new File(host.app.getFilesDir(), "notes.png");
        Files.writeString(text.toPath(), "not a picture");

        host.essentials().share_set_pic_wallpaper(new File(host.app.getFilesDir(), "missing.png").getPath());
        host.essentials().share_set_pic_wallpaper(text.getPath());

        // One false per call, in call order: first the missing file, then the undecodable one.
        assertEquals(List.of("remote_config_loaded[]", "share_wallpaper_set[false]", "share_wallpaper_set[false]"), host.signals);
    }
}
