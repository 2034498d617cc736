/*
 * Exercises the plug-in's cloud messaging path. Topic calls report back through signals once the
 * main looper is idled. An FCM message delivered through GameHost enqueues the worker, reaches the
 * game as a signal, or is posted as a system notification, depending on its data and on whether
 * the game is in front. Startup signals are cleared before each test, so each signal list holds
 * only what the test caused.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.talmetia.godotFirebaseEssentials.CloudMessagingWorker;
import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Jobs 9 and 10: topics, the installation token and incoming FCM messages. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {
    private final GameHost host = new GameHost();

    private Notification posted() {
        // Reads notification id 0, the id a background message is expected to use; null means
        // nothing was posted.
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Before
    public void start() throws Exception {
        host.start();
        host.signals.clear();
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        host.essentials().cloudmessaging_subscribe_to_topic("news");
        // Idling runs the queued completion, so the subscribed signal arrives before the
        // unsubscribe call.
        host.idle();
        host.essentials().cloudmessaging_unsubscribe_from_topic("news");
        host.idle();

        assertEquals(List.of("cloud_messaging_subscribed[news, true]", "cloud_messaging_unsubscribed[news, true]"), host.signals);
    }

    @Test
    public void aTopicNameThatFcmRefusesIsNotSubscribed() {
        host.essentials().cloudmessaging_subscribe_to_topic("bad topic!");
        host.idle();

        // A name with a space and '!' is refused, yet the attempt is still reported, with false.
        assertEquals(List.of("cloud_messaging_subscribed[bad topic!, false]"), host.signals);
    }

    @Test
    public void theInstallationTokenIsFetchedAtStart() {
        assertTrue(ShadowLog.getLogsForTag("GodotFirebaseEssentials").stream()
                .anyMatch(item -> item.msg.startsWith("CloudMessaging: Installation auth token: ")));
    }

    @Test
    public void dataEnqueuesTheWorkerAndReachesTheGame() throws Exception {
        // A non-empty data map takes the data path, so the body is not shown. The data reaches the
        // game as one JSON string.
        host.deliver(Map.of("reward", "gold"), "ignored", false);

        List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosByTag(CloudMessagingWorker.class.getName()).get();
        // The worker is found by its class name, which serves as its tag.
        assertEquals(1, work.size());
        assertEquals(List.of("cloud_messaging_data_received[{\"reward\":\"gold\"}]"), host.signals);
        assertNull(posted());
    }

    @Test
    public void aNotificationInFrontReachesTheGame() {
        host.deliver(Map.of(), "A new level is out", true);

        assertEquals(List.of("cloud_messaging_message_received[A new level is out]"), host.signals);
        assertNull(posted());
    }

    @Test
    public void aNotificationInTheBackgroundIsPosted() {
        // In the background the body becomes a notification with a fixed title and no signal is
        // sent. Its content intent targets GodotApp.
        host.deliver(Map.of(), "Come back and play", false);

        assertEquals("FCM Message", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", posted().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of(), host.signals);
        assertEquals(GodotApp.class.getName(), shadowOf(posted().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageBeforeThePluginIsBuiltIsSkipped() throws Exception {
        // As in a process that Android starts for the message alone, where no plug-in was built.
        Field essentials = GodotFirebaseEssentials.class.getDeclaredField("essentials");
        // The field is static, so null is passed as the target. Clearing it leaves the service
        // with no plug-in, and both messages must then be dropped without error.
        essentials.setAccessible(true);
        essentials.set(null, null);

        host.deliver(Map.of("reward", "gold"), "ignored", true);
        host.deliver(Map.of(), "A new level is out", true);

        assertEquals(List.of(), host.signals);
    }
}
