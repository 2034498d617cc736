/*
 * Schedules, repeats and cancels status-bar notifications for a Godot game through AlarmManager,
 * and handles the Android 13 notification permission. Each public show call validates its inputs
 * and packs them as extras into an Intent aimed at one of two broadcast receivers. That Intent is
 * wrapped in a PendingIntent keyed by the tag and handed to AlarmManager for a one-shot or
 * repeating wake-up. Cancel calls rebuild a matching PendingIntent from the tag alone, which
 * removes both the alarm and any shown notification with that id. When the game is opened, the
 * app_value extra on the launch intent is sent back to Godot as a signal.
 */
package com.talmetia.godotFirebaseEssentials

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Arrays
import java.util.Calendar
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

/**
 * Holds only the Godot reference, and every system service and context lookup goes through
 * godot.requireActivity() or requireContext(), so each call depends on the activity being
 * available.
 */
class LocalNotifications(
    var godot: Godot
){

    companion object {
        /**
         * Request code given to requestPermissions so the notification permission result can be
         * recognised.
         */
        val PERMISSION_REQUEST_CODE = 112
        /**
         * Signal carrying the app_value string recovered from the launch intent, emitted under the
         * plugin name GodotFirebaseEssentials.
         */
        val recoveredExtrasSignalInfo = SignalInfo("local_notifications_recovered_extras", String::class.java)
    }

    /* init - Initialize LocalNotifications module */
    init {
        Utils.logDebug("LocalNotifications initialized")
    }

    /* getStartupExtras - When the game is opened return the extra parameters for notifications */
    fun getStartupExtras() {
        // The application's intent
        val intent = godot.requireActivity().intent

        // Obtain the data
        val appValue = intent.getStringExtra("app_value")

        // Send to Godot
        if (appValue != null){
            // Nothing is emitted when the launch intent lacks the extra; the key matches the
            // app_value extra put on every scheduled intent below.
            Utils.logDebug("Recovered startup extras: '$appValue'")
            GodotPlugin.emitSignal(godot,"GodotFirebaseEssentials",recoveredExtrasSignalInfo,appValue)
        }
    }

    /**
     * Returns true below API 33 because POST_NOTIFICATIONS is a runtime permission only from
     * Android 13; on newer versions it reports the activity's current grant state.
     */
    fun hasNotificationPermission(): Boolean {
        var granted = true

        // Versions lower than Android 13 don't need permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            granted = ContextCompat.checkSelfPermission(
                godot.requireActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        }

        return granted
    }

    /**
     * On API 33+ this asks for POST_NOTIFICATIONS only when shouldShowRequestPermissionRationale
     * is false. When the system says a rationale should be shown, no request is made and the call
     * does nothing.
     */
    fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            val perm : String = Manifest.permission.POST_NOTIFICATIONS
            if (!ActivityCompat.shouldShowRequestPermissionRationale(godot.requireActivity(), perm)){
                getNotificationPermission()
            }
        }
    }

    /* showLocalNotificationNormal - Shows notification in system status bar */
    fun showLocalNotificationNormal(message : String, title : String, appExtraValue : String, channelName : String, interval : Int, tag : Int) {
        // The call is rejected unless interval is at least 1 second and message, title and
        // channelName are all non-empty; appExtraValue may be empty.
        if (interval > 0 && !hasEmptyValues(message, title, channelName)){
            Utils.logDebug("Scheduling LocalNotification Normal: $message, $title, $appExtraValue, $channelName, $interval, $tag")
            // The tag doubles as the PendingIntent request code, so scheduling again with the same
            // tag replaces the earlier alarm instead of adding a second one.
            scheduleNotification(getPendingIntentNormal(message, title, appExtraValue, channelName, tag), interval)
        } else {
            Utils.logWarn("Rejecting LocalNotification Normal, the interval '$interval' is below 0 or the message $message, title $title or channel name $channelName are empty")
        }
    }

    /* showRepeatingNotificationNormal - Shows notification in system status bar at a given delay, with repetition afterwards */
    fun showRepeatingNotificationNormal(message : String, title : String, appExtraValue : String, channelName : String, interval : Int, tag : Int, repeatDuration : Int) {
        if (interval > 0 && !hasEmptyValues(message, title, channelName)){
            Utils.logDebug("Scheduling Repeating LocalNotification Normal: $message, $title, $appExtraValue, $channelName, $interval, $tag")
            // interval is the first delay; repeatDuration, in seconds, is passed on unchecked as
            // the repeat period.
            showRepeatingNotification(getPendingIntentNormal(message, title, appExtraValue, channelName, tag), interval, repeatDuration)
        } else {
            Utils.logWarn("Rejecting Repeating LocalNotification Normal, the interval '$interval' is below 0 or the message $message, title $title or channel name $channelName are empty")
        }
    }

    /* cancelLocalNotificationNormal - Cancels active notification (if any) with given tag */
    fun cancelLocalNotificationNormal(tag : Int) {
        Utils.logDebug("Cancelling LocalNotification Normal: $tag")
        // The extras are empty because PendingIntent matching ignores extras: the same receiver
        // class and the same request code (the tag) resolve to the PendingIntent that was
        // scheduled, which is enough to cancel it.
        cancelNotification(getPendingIntentNormal("", "", "", "", tag), tag)
    }

    /* showLocalNotificationMessage - Shows message notification in system status bar */
    fun showLocalNotificationMessage(contentTitle : String, userName : String, senderName : String, messageList : Array<String?>, senderImgPath : String, appExtraValue : String, channelName : String, interval : Int, tag : Int) {
        // messageList is flattened with joinToString("") for the emptiness check, so an empty
        // array fails it, while null entries become the text null, so [null] joins to "null" and
        // passes. senderImgPath is also required here.
        if (interval > 0 && !hasEmptyValues(contentTitle, userName, senderName, messageList.joinToString(""), senderImgPath, channelName)){
            Utils.logDebug("Scheduling LocalNotification Message: $contentTitle, $userName, $senderName, ${Arrays.toString(messageList)}, $senderImgPath, $appExtraValue, $channelName, $interval, $tag")
            scheduleNotification(getPendingIntentMessage(contentTitle, userName, senderName, messageList, senderImgPath, appExtraValue, channelName, tag), interval)
        } else {
            Utils.logWarn("Rejecting LocalNotification Message, the interval '$interval' is below 0 or the contentTitle $contentTitle, userName $userName, senderName $senderName, messageList $messageList, senderImgPath $senderImgPath,  or channel name $channelName are empty")
        }
    }

    /* showRepeatingNotificationMessage - Shows message notification in system status bar at a given delay, with repetition afterwards */
    fun showRepeatingNotificationMessage(contentTitle : String, userName : String, senderName : String, messageList : Array<String?>, senderImgPath : String, appExtraValue : String, channelName : String, interval : Int, tag : Int, repeatDuration : Int) {
        if (interval > 0 && !hasEmptyValues(contentTitle, userName, senderName, messageList.joinToString(""), senderImgPath, channelName)){
            Utils.logDebug("Scheduling Repeating LocalNotification Message: $contentTitle, $userName, $senderName, ${Arrays.toString(messageList)}, $senderImgPath, $appExtraValue, $channelName, $interval, $tag")
            showRepeatingNotification(getPendingIntentMessage(contentTitle, userName, senderName, messageList, senderImgPath, appExtraValue, channelName, tag), interval, repeatDuration)
        } else {
            Utils.logWarn("Rejecting Repeating LocalNotification Message, the interval '$interval' is below 0 or the contentTitle $contentTitle, userName $userName, senderName $senderName, messageList $messageList, senderImgPath $senderImgPath,  or channel name $channelName are empty")
        }
    }

    /* cancelLocalNotificationMessage - Cancels active message notification (if any) with given tag */
    fun cancelLocalNotificationMessage(tag : Int) {
        Utils.logDebug("Cancelling LocalNotification Message: $tag")
        // Targets LocalNotificationReceiverMessage, so only alarms set by the message variant for
        // this tag are cancelled. The notification cancel in cancelNotification works by id alone,
        // whatever posted it.
        cancelNotification(getPendingIntentMessage("", "", "", emptyArray(), "", "", "", tag), tag)
    }

    // Function to schedule a notification based on seconds
    private fun scheduleNotification(pendingIntent: PendingIntent, seconds: Int) {
        // Adds the seconds to the current wall-clock time: 60 at 12:00:00 gives a trigger at
        // 12:01:00 in epoch millis. RTC_WAKEUP wakes the device when it fires; set() is inexact on
        // newer Android, so delivery may be delayed.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, seconds)
        val alarmManager = godot.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }

    // Function to show a repeating notification after a delay in seconds
    private fun showRepeatingNotification(pendingIntent: PendingIntent, initialSeconds: Int, intervalSeconds: Int) {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, initialSeconds)
        val alarmManager = godot.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The period is widened to Long before multiplying so large values can't overflow Int:
        // 3600 seconds gives 3600000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intervalSeconds * 1000L, pendingIntent)
    }

    // Function to cancel a scheduled notification based on notification_id
    private fun cancelNotification(pendingIntent: PendingIntent, notification_id: Int) {
        // Two steps: stop future alarms for this PendingIntent, then remove any notification
        // already displayed with id notification_id.
        val alarmManager = godot.requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)

        // Use the NotificationManagerCompat to cancel the notification by ID
        NotificationManagerCompat.from(godot.requireActivity()).cancel(notification_id)
    }

    // Function to get the PendingIntentNormal for notifications (normal)
    private fun getPendingIntentNormal(message: String,title: String, appExtraValue: String, notificationChannel: String, notification_id: Int): PendingIntent {
        // LocalNotificationReceiverNormal reads these extras, and the notification_id extra
        // carries the tag.
        val alarmIntent = Intent(godot.requireContext(), LocalNotificationReceiverNormal::class.java)
        alarmIntent.putExtra("notification_id", notification_id)
        alarmIntent.putExtra("message", message)
        alarmIntent.putExtra("title", title)
        alarmIntent.putExtra("app_value", appExtraValue)
        // An empty channel falls back to Activity. The show methods reject empty channels, so only
        // the cancel path reaches this default.
        alarmIntent.putExtra("notification_channel_name",
        if (notificationChannel.isEmpty()) {
            "Activity"  // Default value if notificationChannel is empty
        } else {
            notificationChannel
        })

        Utils.logDebug("Generating intent with extras: ${alarmIntent.getIntExtra("notification_id",0)}, ${alarmIntent.getStringExtra("message")}, ${alarmIntent.getStringExtra("title")}, ${alarmIntent.getStringExtra("app_value")}, ${alarmIntent.getStringExtra("notification_channel_name")}")

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this tag, so a
        // reschedule carries the new text. FLAG_IMMUTABLE exists from API 23, hence the version
        // check.
        return PendingIntent.getBroadcast(godot.requireContext(), notification_id, alarmIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    // Function to get the PendingIntentMessage for notifications (messages)
    private fun getPendingIntentMessage(contentTitle: String, userName: String, senderName: String, messageList: Array<String?>, senderImgPath: String,appExtraValue: String, notificationChannel: String, notification_id: Int): PendingIntent {
        // Same scheme as the normal builder, but aimed at LocalNotificationReceiverMessage with
        // the message-style fields, including messageList as a string-array extra.
        val alarmIntent = Intent(godot.requireContext(), LocalNotificationReceiverMessage::class.java)
        alarmIntent.putExtra("notification_id", notification_id)
        alarmIntent.putExtra("content_title", contentTitle)
        alarmIntent.putExtra("user_name", userName)
        alarmIntent.putExtra("sender_name", senderName)
        alarmIntent.putExtra("message_list", messageList)
        alarmIntent.putExtra("sender_img_path", senderImgPath)
        alarmIntent.putExtra("app_value", appExtraValue)
        alarmIntent.putExtra("notification_channel_name",
        if (notificationChannel.isEmpty()) {
            "Activity"  // Default value if notificationChannel is empty
        } else {
            notificationChannel
        })
        return PendingIntent.getBroadcast(godot.requireContext(), notification_id, alarmIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Returns true as soon as any argument is empty, and false when called with no arguments.
     * Whitespace-only strings count as non-empty.
     */
    private fun hasEmptyValues(vararg strings: String): Boolean {
        for (str in strings) {
            if (str.isEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Any exception raised by the request is logged and swallowed, so callers never see a failure;
     * the user's answer is delivered later through the activity's permission result.
     */
    private fun getNotificationPermission(){
        // from Android 13, the POST_NOTIFICATIONS permission has to be asked manually.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                ActivityCompat.requestPermissions(
                    godot.requireActivity(),
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_CODE
                )
            }
        } catch (e: Exception) {
            Utils.logWarn("Error requesting permission: $e")
        }
    }

}
