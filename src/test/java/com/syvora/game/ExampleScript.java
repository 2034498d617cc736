/*
 * Drives a script file through GameHost one line at a time. run reads the file, echoes each line,
 * dispatches it in runLine and prints what changed through show. A line that throws prints its
 * exception and the script goes on. show keeps counters and a notification snapshot in fields so
 * that each call prints only what is new; it also runs once before the first line, so startup
 * output is printed on its own. Plug-in calls go through reflection in call, and convert turns
 * their JSON arguments into Java values.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.godotengine.godot.Dictionary;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example, not a test: does the engine's part under Robolectric and runs the game script
 * named by -Dscript (see README) line by line. A line calls a plug-in method,
 * {@code Plugin.method(JSON arguments)}, or does the system's or the player's part:
 * {@code wait SECONDS}, {@code message foreground|background {data} "notification body"},
 * {@code grant}, {@code deny}, {@code tap NOTIFICATION_ID}, {@code camera}, and
 * {@code picture user://NAME} (the game saves a picture). As the engine does, a string argument
 * starting with user:// names a file in the game's files directory. After each line it prints what
 * a player or the game would see.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleScript {
    /**
     * The pattern must match the whole line. Greedy .* takes everything up to the last ')', so
     * group 3 holds the full argument text: "GodotFlashlight.toggle_flashLight(true)" gives
     * GodotFlashlight, toggle_flashLight and true.
     */
    private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
    private final GameHost host = new GameHost();
    /**
     * Maps each notification id to the "title: text" last printed for it; a TreeMap keeps the
     * printout in id order.
     */
    private final Map<Integer, String> shownNotifications = new TreeMap<>();
    /**
     * Positions in the signal and log lists up to which entries are already printed.
     */
    private int signalsShown;
    private int logsShown;
    /**
     * The last torch state printed. It is null while the state can't be read, so the next readable
     * state always prints.
     */
    private Boolean torch;

    @Test
    public void run() throws Exception {
        host.start();
        show();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The # test is made on the untrimmed line, so only a # in the first column marks a
            // comment.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                runLine(line.trim());
            } catch (Exception e) {
                System.out.println("  can't run this line: " + e);
            }
            show();
        }
    }

    private void runLine(String line) throws Exception {
        Matcher call = CALL.matcher(line);
        // The line is split into at most three pieces, so a message line keeps its data and quoted
        // body together in words[2].
        String[] words = line.split("\\s+", 3);
        if (call.matches()) {
            // Wrapping the argument text in brackets lets JSON parse it as a comma-separated list.
            // Empty parentheses give an empty array, so a method without parameters matches.
            call(call.group(1), call.group(2), new JSONArray("[" + call.group(3) + "]"));
        } else if (words[0].equals("wait")) {
            host.pass(Integer.parseInt(words[1]));
        } else if (words[0].equals("message")) {
            Map<String, String> data = new HashMap<>();
            String body = null;
            // The data object and the body string share one JSON list. Objects are merged into the
            // data map with their values as strings, and any other item becomes the body, the last
            // one winning. With no third word the list is empty and the body stays null.
            JSONArray parts = new JSONArray("[" + (words.length > 2 ? words[2] : "") + "]");
            for (int i = 0; i < parts.length(); i++) {
                if (parts.get(i) instanceof JSONObject) {
                    JSONObject object = parts.getJSONObject(i);
                    object.keys().forEachRemaining(key -> data.put(key, object.optString(key)));
                } else {
                    body = parts.getString(i);
                }
            }
            host.deliver(data, body, words[1].equals("foreground"));
        } else if (words[0].equals("grant") || words[0].equals("deny")) {
            if (!host.answerPermission(words[0].equals("grant"))) {
                System.out.println("  no permission request is pending");
            }
        } else if (words[0].equals("tap")) {
            host.tap(Integer.parseInt(words[1]));
            // tap reopens GodotApp with the notification's saved intent, so the activity's intent
            // is now that one.
            System.out.println("  GodotApp opened with " + describe(host.app.getIntent()));
        } else if (words[0].equals("camera")) {
            host.addCamera();
        } else if (words[0].equals("picture")) {
            System.out.println("  saved " + host.savePicture(words[1].replace("user://", "")));
        } else {
            System.out.println("  unknown line");
        }
    }

    /** Calls a plug-in's @UsedByGodot method, as a game script does, with the arguments converted. */
    private void call(String pluginName, String methodName, JSONArray args) throws Exception {
        // The plug-in is looked up by its registered name, the part before the dot.
        GodotPlugin plugin = host.app.getGodot().getPlugins().get(pluginName);
        if (plugin == null) {
            System.out.println("  no plug-in " + pluginName);
            return;
        }
        // getMethods lists public methods, inherited ones included. The first method with a
        // matching name, the annotation and the same argument count is used, so overloads with
        // equal counts are not told apart by type.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(UsedByGodot.class)
                    && method.getParameterCount() == args.length()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                try {
                    Object result = method.invoke(plugin, values);
                    // Idles the main looper so work the method posted runs, and its signals and
                    // logs are printed by the next show.
                    host.idle();
                    if (method.getReturnType() != void.class) {
                        System.out.println("  returned " + result);
                    }
                } catch (InvocationTargetException e) {
                    // Exceptions from the method itself are printed here. A failed conversion
                    // happens before the try and propagates to run instead.
                    System.out.println("  threw " + e.getCause());
                }
                return;
            }
        }
        System.out.println("  " + pluginName + " has no method " + methodName + " with " + args.length() + " arguments");
    }

    private Object convert(Object value, Class<?> type) throws Exception {
        if (value instanceof String && ((String) value).startsWith("user://")) {
            return host.app.getFilesDir() + "/" + ((String) value).substring("user://".length());
        } else if (type == int.class) {
            return ((Number) value).intValue();
        } else if (type == String[].class) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        } else if (type == Dictionary.class) {
            JSONObject object = (JSONObject) value;
            Dictionary dictionary = new Dictionary();
            object.keys().forEachRemaining(key -> dictionary.put(key, object.opt(key)));
            return dictionary;
        }
        return value;
    }

    /** Prints what changed since the last line: plug-in messages, signals, activities, notifications, torch. */
    private void show() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Continues from the last printed log entry. It prints warnings and above, plus every
        // analytics entry and every entry tagged "godot".
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.type >= android.util.Log.WARN || item.tag.equals("FirebaseAnalytics") || item.tag.equals("godot")) {
                System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
        List<String> signals = host.signals;
        for (; signalsShown < signals.size(); signalsShown++) {
            System.out.println("  signal " + signals.get(signalsShown));
        }
        // Drains every activity start recorded since the last call; getNextStartedActivity removes
        // each intent it returns.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  activity started: " + describe(started));
        }
        // Takes a fresh snapshot of the active notifications and compares it with the last one. A
        // new id or changed text prints as posted, and an id that has vanished prints as removed.
        // The new snapshot then replaces the old one.
        Map<Integer, String> notifications = new TreeMap<>();
        for (StatusBarNotification posted : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            notifications.put(posted.getId(), extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications.forEach((id, text) -> {
            if (!text.equals(shownNotifications.get(id))) {
                System.out.println("  notification " + id + " posted: " + text);
            }
        });
        shownNotifications.keySet().stream().filter(id -> !notifications.containsKey(id))
                .forEach(id -> System.out.println("  notification " + id + " removed"));
        shownNotifications.clear();
        shownNotifications.putAll(notifications);
        try {
            // Any RuntimeException from reading the torch resets the field to null.
            // Boolean.valueOf(now).equals(null) is false, so the first reading after that always
            // prints.
            boolean now = host.torch();
            if (!Boolean.valueOf(now).equals(torch)) {
                System.out.println("  torch " + (now ? "on" : "off"));
            }
            torch = now;
        } catch (RuntimeException noCameraOrNotSet) {
            torch = null;
        }
    }

    /**
     * Renders an intent as its action ("null" if unset), then its MIME type if any, then each
     * extra as key=value. Nested intents are described recursively in parentheses, and object
     * arrays are printed element by element.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            text.append(' ').append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "(" + describe((Intent) value) + ")"
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }
}
