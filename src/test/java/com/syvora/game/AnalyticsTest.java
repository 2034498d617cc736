/*
 * Checks, under Robolectric, what the essentials plug-in sends to analytics by reading messages
 * logged under the FirebaseAnalytics tag. It confirms rejected input by counting the plug-in's
 * warning logs. Each test starts a fresh host first. The last two tests check that test_crash
 * depends on the application's debuggable flag.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import org.godotengine.godot.Dictionary;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs 2 to 4: analytics events and the test crash. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final GameHost host = new GameHost();

    private static List<String> events() {
        // Analytics events are seen here as log messages under this tag. The assertions below rely
        // on their format: the event name, then each key=value with its Java type in parentheses.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long warnings() {
        return ShadowLog.getLogsForTag("GodotFirebaseEssentials").stream().filter(item -> item.type == Log.WARN).count();
    }

    @Before
    public void start() throws Exception {
        host.start();
    }

    @Test
    public void sendCustomLogsAppEventWithThePair() {
        host.essentials().analytics_send_custom("level", "3");

        assertEquals(List.of("appEvent level=3 (String)"), events());
    }

    @Test
    public void sendCustomRejectsAnEmptyKeyOrValue() {
        host.essentials().analytics_send_custom("", "3");
        host.essentials().analytics_send_custom("level", "");

        assertEquals(List.of(), events());
        // Each rejected call leaves one warning and no event, so two bad calls give a count of
        // two.
        assertEquals(2, warnings());
    }

    @Test
    public void sendEventsTypesEachEntryAsPutAllInDictSays() {
        Dictionary data = new Dictionary();
        data.put("level", 4);
        data.put("hard", true);
        data.put("score", 2.5);
        data.put("hero", "ada");
        data.put("coins", 7L);
        data.put("nothing", null);

        host.essentials().analytics_send_events("level_up", data);

        String event = events().get(0);
        assertTrue(event, event.startsWith("level_up "));
        // The int 4 is expected as Long and 2.5 as Double, so every number is widened before it is
        // sent.
        for (String entry : new String[] {"level=4 (Long)", "hard=true (Boolean)", "score=2.5 (Double)",
                "hero=ada (String)", "coins=7 (Long)"}) {
            assertTrue(event, event.contains(entry));
        }
        // An entry whose value is null must leave no trace in the event, not even its key.
        assertTrue(event, !event.contains("nothing"));
    }

    @Test
    public void sendEventsRejectsAnEmptyNameOrDictionary() {
        Dictionary data = new Dictionary();
        data.put("level", 4);

        host.essentials().analytics_send_events("", data);
        host.essentials().analytics_send_events("level_up", new Dictionary());

        assertEquals(List.of(), events());
        assertEquals(2, warnings());
    }

    @Test
    public void testCrashDoesNothingOnAReleaseBuild() {
        // There is no assertion, so the test passes as long as the call throws nothing while the
        // debuggable flag is unset.
        host.essentials().test_crash();
    }

    @Test
    public void testCrashThrowsOnADebuggableBuild() {
        // The flag is set after the host has started, so the plug-in must read it when test_crash
        // runs rather than when it is built.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        assertThrows(RuntimeException.class, () -> host.essentials().test_crash());
    }
}
