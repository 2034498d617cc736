/*
 * Receives Firebase Cloud Messaging pushes and routes them into a Godot game. A message with a
 * data payload is handed to WorkManager and forwarded to Godot as a JSON string. A
 * notification-only message goes to Godot as its body text when the app process is in the
 * foreground. Otherwise it is posted as a system notification that opens the game activity.
 * Signals reach Godot only while the shared plugin instance and its Godot object are reachable;
 * otherwise they are dropped silently.
 */
package com.talmetia.godotFirebaseEssentials

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talmetia.godotFirebaseAnalytics.R
import org.godotengine.godot.plugin.GodotPlugin.emitSignal
import org.godotengine.godot.plugin.SignalInfo
import org.json.JSONObject

class CloudMessagingService : FirebaseMessagingService() {
    private val TAG = "FbCloudMessagingService"


    companion object {
        /**
         * Both signals carry one String: either the notification body or the data map serialized
         * as a JSON object.
         */
        val messageReceivedSignal: SignalInfo = SignalInfo(
                "cloud_messaging_message_received",
                String::class.java
        )
        val dataReceivedSignal: SignalInfo = SignalInfo(
                "cloud_messaging_data_received",
                String::class.java
        )
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // A data payload takes precedence: when one is present, any notification part of the same
        // message is not handled here.
        if (!remoteMessage.data.isNullOrEmpty()) {
            scheduleJob(remoteMessage.data)
        } else if (remoteMessage.notification != null) {
            if (isForeground(this)) {
                GodotFirebaseEssentials.essentials?.get()?.godot?.let {
                    emitSignal(it, "GodotFirebaseEssentials", messageReceivedSignal, remoteMessage.notification?.body)
                }
            } else {
                sendNotification(remoteMessage.notification!!.body, this)
            }
            Log.d(TAG, "Cloud Message received! ${remoteMessage.notification?.body}")
        }
    }

    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
    }


    // Placeholder for sending the token to an app server.
    private fun sendRegistrationToServer(token: String?) {
    }

    /**
     * Enqueues a one-time CloudMessagingWorker, then emits the key-value map as JSON, so a map of
     * score to 10 becomes {"score":"10"}.
     */
    private fun scheduleJob(remoteMessage : Map<String, String>) {
        val work = OneTimeWorkRequest.Builder(CloudMessagingWorker::class.java).build()
        WorkManager.getInstance(applicationContext)
            .beginWith(work)
            .enqueue()

        GodotFirebaseEssentials.essentials?.get()?.godot?.let {
            emitSignal(it, "GodotFirebaseEssentials", dataReceivedSignal, JSONObject(remoteMessage).toString())
        }
    }

    private fun handleNow() {
    }

    private fun sendNotification(messageBody: String?, context: Context) {
        // The target activity is resolved by class name at run time. CLEAR_TOP brings an existing
        // instance forward instead of stacking a new one over it.
        val intent = Intent(context, Class.forName("com.syvora.game.GodotApp"))
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_IMMUTABLE is added only from API 23, where it exists; ONE_SHOT lets the intent fire
        // once.
        val pendingIntent: PendingIntent? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.getActivity(this
                        ,
                            0,
                            intent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getActivity(this
                        ,
                            0,
                            intent,
                            PendingIntent.FLAG_ONE_SHOT)
                }
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // setSound is called more than once and the last call wins, so the built notification uses
        // the ringtone URI rather than defaultSoundUri.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(context.getString(R.string.fcm_message))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                .setVibrate(longArrayOf(10, 10))

        // getIdentifier returns 0 when a mipmap is absent. A dedicated notification_icon is
        // therefore used when present, with the app's icon mipmap as the fallback.
        val iconIdentifier: Int = context.resources.getIdentifier("icon", "mipmap", context.packageName)
        val iconIdentifierNotif: Int = context.resources.getIdentifier("notification_icon", "mipmap", context.packageName)
        if (iconIdentifierNotif <= 0) {
            notificationBuilder.setSmallIcon(iconIdentifier)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, iconIdentifier))
        } else {
            notificationBuilder.setSmallIcon(iconIdentifierNotif)
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, iconIdentifierNotif))
        }
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id keeps a single channel, so this runs on every
            // notification.
            val channel = NotificationChannel(channelId, "CloudMessagingChannel", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        // With the fixed id 0, each new notification replaces the one still shown instead of
        // adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }


    /**
     * Treats the app as foreground when the first entry of runningAppProcesses has this package's
     * name and foreground importance.
     */
    private fun isForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        Log.d(TAG,"Task selected PID: " + runningProcesses[0].processName)
        Log.d(TAG,"Context package name: " + context.packageName)
        val foregroundProcess = runningProcesses[0].processName
        Log.d(TAG, "There is a component info: ${foregroundProcess != null}")
        // All three checks must hold: the first process has a name, that name equals the package
        // name, and its importance is IMPORTANCE_FOREGROUND. Any other importance gives false and
        // sends the message to sendNotification.
        return foregroundProcess != null && foregroundProcess == context.packageName &&
                runningProcesses[0].importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
