package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.talmetia.godotFirebaseEssentials.CloudMessagingService;
import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials;

import org.godotengine.godot.Godot;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Does the part of Android, the engine and the player that Robolectric leaves to its caller:
 * starts GodotApp as Android would, records the signals a game script would receive, lets time
 * pass for the alarms, answers permission requests, taps notifications, delivers FCM messages and
 * puts a camera in the device. Used by the example (ExampleScript) and the tests.
 */
public class GameHost {
    /** Each signal a script would receive: its name, then its arguments in brackets. */
    public final List<String> signals = new ArrayList<>();
    public GodotApp app;
    private long clock;
    private ShadowActivity.PermissionsRequest answered;

    public GameHost() {
        Godot.signalListener = (name, args) -> signals.add(name + Arrays.toString(args));
    }

    /** Creates the manifest's content providers, as Android does at start, then opens GodotApp. */
    public GodotApp start() throws Exception {
        // As on a device, a file that is no picture doesn't decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (ProviderInfo provider : packageManager.getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return open(new Intent(Intent.ACTION_MAIN));
    }

    public GodotApp open(Intent intent) {
        app = Robolectric.buildActivity(GodotApp.class, intent).setup().get();
        idle();
        return app;
    }

    public GodotFirebaseEssentials essentials() {
        return (GodotFirebaseEssentials) app.getGodot().getPlugins().get("GodotFirebaseEssentials");
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given seconds of wall time pass, firing the alarms then due. */
    public void pass(int seconds) {
        clock = Math.max(clock, System.currentTimeMillis()) + seconds * 1000L;
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int fired = 0; fired < 1000; fired++) {
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            if (next == null || next.getTriggerAtMs() > clock) {
                break;
            }
            alarms.fireAlarm(next);
            idle();
        }
    }

    /** Answers the last permission request as the player would; false when none is pending. */
    public boolean answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(app).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        idle();
        return true;
    }

    /** Taps the posted notification: sends its content intent, which opens GodotApp again. */
    public GodotApp tap(int id) {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(id);
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications.cancel(id);
        }
        return open(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /** Delivers an FCM message to the app's service, with the game in front or in the background. */
    public void deliver(Map<String, String> data, String body, boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        Robolectric.buildService(CloudMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, body));
        idle();
    }

    /** Puts a camera with a flash, id "0", in the device. */
    public void addCamera() {
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** Saves a small picture in the game's files directory, as a game saves a screenshot. */
    public File savePicture(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public boolean torch() {
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }
}
