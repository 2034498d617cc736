/*
 * Covers local notifications end to end under Robolectric. Schedule calls set alarms in the shadow
 * AlarmManager, GameHost.pass advances time and fires the alarms that are due, and the resulting
 * notifications are read back by id from the shadow NotificationManager. Further tests cover the
 * permission request, the rejection of bad arguments, cancelling, message-style notifications with
 * a sender image, and the value the game gets back after a tap reopens GodotApp.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.app.NotificationCompat;

import com.talmetia.godotFirebaseEssentials.GodotFirebaseEssentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Jobs 11 to 14: local notifications, their permission and the extras of a tapped one. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private final GameHost host = new GameHost();
    private GodotFirebaseEssentials essentials;

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private Notification posted(int id) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private int largeIconWidth(int id) {
        // Loads the large icon as a drawable and reads its bitmap width, which tells apart the
        // images used below.
        return ((BitmapDrawable) posted(id).getLargeIcon().loadDrawable(host.app)).getBitmap().getWidth();
    }

    @Before
    public void start() throws Exception {
        host.start();
        essentials = host.essentials();
    }

    @Test
    public void permissionIsAskedForAndThenHeld() {
        assertFalse(essentials.local_notification_has_permission());

        essentials.local_notification_request_permission();
        // answerPermission returns true only when a request reached the activity and has not been
        // answered yet.
        assertTrue(host.answerPermission(true));

        assertTrue(essentials.local_notification_has_permission());
    }

    @Test
    public void aNormalNotificationIsPostedWhenItsAlarmIsDue() {
        long now = System.currentTimeMillis();
        // The assertions fix the first two arguments as text and title, and the third as the value
        // handed back after a tap. The delay is 60 seconds and the id is 7.
        essentials.schedule_local_notification_normal("Your energy is full", "Energy", "energy", "Game", 60, 7);

        // now is taken before scheduling, so the trigger must be at least 60 000 ms after it.
        assertTrue(alarms().get(0).getTriggerAtMs() >= now + 60_000);
        // 59 seconds is one short of the delay, so nothing is posted yet; one more second fires
        // the alarm.
        host.pass(59);
        assertNull(posted(7));
        host.pass(1);
        assertEquals("Energy", posted(7).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted(7).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aRepeatingNotificationRepeatsEveryRepeatDuration() {
        // A repeat duration of 86400 seconds gives an interval of 86 400 000 ms.
        essentials.schedule_local_repeating_notification_normal("Daily gift", "Gift", "gift", "Game", 10, 9, 86400);

        assertEquals(86_400_000L, alarms().get(0).getIntervalMs());
        host.pass(10);
        // Clears the first posting, so the later check proves the repeat posted it again.
        host.app.getSystemService(NotificationManager.class).cancelAll();
        host.pass(86400);
        assertEquals("Daily gift", posted(9).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelRemovesTheAlarmAndTheNotification() {
        essentials.schedule_local_repeating_notification_normal("Daily gift", "Gift", "gift", "Game", 10, 9, 60);
        host.pass(10);

        essentials.cancel_local_notification_normal(9);

        assertEquals(List.of(), alarms());
        assertNull(posted(9));
    }

    @Test
    public void aNonPositiveIntervalOrAnEmptyTextIsRejected() {
        // Each call has a delay of 0 or -5, an empty text, an empty title or an empty fourth
        // string. The message call differs from the accepted ones below by its empty image path
        // and empty sixth string. None of them may schedule an alarm.
        essentials.schedule_local_notification_normal("Energy full", "Energy", "", "Game", 0, 1);
        essentials.schedule_local_repeating_notification_normal("Energy full", "Energy", "", "Game", -5, 2, 60);
        essentials.schedule_local_notification_normal("", "Energy", "", "Game", 60, 3);
        essentials.schedule_local_notification_normal("Energy full", "", "", "Game", 60, 4);
        essentials.schedule_local_notification_normal("Energy full", "Energy", "", "", 60, 5);
        essentials.schedule_local_notification_message("Chat", "Me", "Ada", new String[] {"Hi"}, "", "", "Game", 5, 6);

        assertEquals(List.of(), alarms());
    }

    @Test
    public void aMessageNotificationShowsTheSenderImageFromTheGamesAssets() {
        essentials.schedule_local_notification_message("Chat", "Me", "Ada", new String[] {"Hi", "Ready?"},
                "res://sender.png", "chat", "Game", 5, 11);
        essentials.schedule_local_repeating_notification_message("Chat", "Me", "Bob", new String[] {"Hey"},
                "res://missing.png", "chat", "Game", 5, 12, 60);
        host.pass(5);

        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted(11));
        assertEquals("Chat", style.getConversationTitle());
        assertEquals(List.of("Hi", "Ready?"), List.of(style.getMessages().get(0).getText(), style.getMessages().get(1).getText()));
        assertEquals(32, largeIconWidth(11));
        assertEquals(24, largeIconWidth(12));

        essentials.cancel_local_notification_message(12);
        assertNull(posted(12));
    }

    @Test
    public void tappingANotificationHandsItsAppValueToTheGame() {
        essentials.schedule_local_notification_normal("Your energy is full", "Energy", "energy", "Game", 60, 7);
        essentials.schedule_local_notification_normal("Your gift is ready", "Gift", "gift", "Game", 120, 8);
        // One pass of 120 seconds fires both alarms. Only the tapped notification's value may come
        // back.
        host.pass(120);

        host.tap(7);
        // Signals from reopening the activity are cleared, so only the extras call's signal
        // remains.
        host.signals.clear();
        host.essentials().local_notification_get_startup_extras();

        assertEquals(List.of("local_notifications_recovered_extras[energy]"), host.signals);
    }

    @Test
    public void aPlainLaunchHasNoStartupExtras() {
        host.signals.clear();

        essentials.local_notification_get_startup_extras();

        assertEquals(List.of(), host.signals);
    }
}
