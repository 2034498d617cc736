/*
 * Posts a chat-style local notification when a broadcast arrives. onReceive reads the conversation
 * fields from the intent extras and makes sure the channel exists on Android 8.0 and later. It
 * then passes the fields to recreateBuilderWithMessagingStyle, which loads the sender image, wraps
 * each message line in a MessagingStyle, attaches a PendingIntent that reopens the app activity
 * with the app value, and picks the icon and color from resources looked up by name. onReceive
 * builds the result and posts it under the intent's notification id.
 */
package com.talmetia.godotFirebaseEssentials

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.talmetia.godotFirebaseAnalytics.R

import java.io.InputStream

class LocalNotificationReceiverMessage : BroadcastReceiver() {
    private val TAG = "Notification"
    /**
     * LocalNotificationReceiverNormal uses the same channel id, so both kinds of notification land
     * in one channel.
     */
    val NOTIFICATION_CHANNEL_ID = "10001"

    override fun onReceive(context: Context, intent: Intent) {
        // A missing notification_id falls back to 0, so each notification sent without an id
        // replaces the last one posted under 0.
        val notificationId = intent.getIntExtra("notification_id", 0)
        val title = intent.getStringExtra("content_title")
        val userName = intent.getStringExtra("user_name")
        val senderName = intent.getStringExtra("sender_name")
        // A missing array becomes empty, which leaves the style with no messages and the content
        // text as an empty string.
        val messageList = intent.getStringArrayExtra("message_list") ?: arrayOf()
        val senderImgPath = intent.getStringExtra("sender_img_path")
        val appExtraValue = intent.getStringExtra("app_value")
        val channelName = intent.getStringExtra("notification_channel_name")
        // The activity class is resolved by name at runtime. If it is absent, the receiver returns
        // before it creates a channel or posts anything.
        val appClass: Class<*> = try {
            Class.forName("com.syvora.game.GodotApp")
        } catch (e: ClassNotFoundException) {
            return
        }

        Log.i(TAG, "Receive notification: $title")
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Creating one with an id that is already registered does
        // not add a second channel, so every broadcast still leaves just one channel with this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance).apply {
                // Configure the notification channel.
                setShowBadge(true)
                notificationManager.createNotificationChannel(this)
            }
        }
        val notificationBuilder: NotificationCompat.Builder = recreateBuilderWithMessagingStyle(
            context, title, userName, senderName, messageList, senderImgPath, appExtraValue, appClass, notificationId
        )
        val notification: Notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)
    }

    private fun recreateBuilderWithMessagingStyle(
        context: Context, title: String?, userName: String?, senderName: String?,
        messageList: Array<String>, senderImgPath: String?, appExtraValue: String?, appClass: Class<*>,
        notificationId: Int
    ): NotificationCompat.Builder {
        val notificationBuilder: NotificationCompat.Builder

        val imgPath = if(senderImgPath!!.startsWith("res://"))
            senderImgPath.replaceFirst("res://".toRegex(), "") else senderImgPath
        var bitmap: Bitmap? = null
        try {
            val assetManager: AssetManager = context.resources.assets
            val inputStream: InputStream = assetManager.open(imgPath)
            bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
        } catch (e: Exception) {
            Utils.logDebug("Reading failed: $e")
        }
        // The bitmap is null when the asset could not be opened (the exception is logged and
        // swallowed) or could not be decoded. In both cases the bundled drawable becomes the
        // sender icon and the large icon.
        if(bitmap == null){
            bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_stat_ic_notification)
        }

        // Recreate notification with message style.
        val currentUser: Person = Person.Builder()
            .setName(userName)
            .build()
        // The sender is marked as a bot and carries the loaded bitmap as its icon. Every message
        // line below is attributed to this one sender.
        val senderUser: Person = Person.Builder()
            .setName(senderName)
            .setBot(true)
            .setIcon(IconCompat.createWithBitmap(bitmap!!))
            .build()
        val messagingStyle = NotificationCompat.MessagingStyle(currentUser)
            .setConversationTitle(title)
        val sMessage = StringBuilder()
        // Each line becomes its own styled message, stamped with the time it is added. The lines
        // are also joined without a separator into the plain content text, so ["Hi", "there"]
        // gives "Hithere".
        for (message in messageList){
            messagingStyle.addMessage(
                NotificationCompat.MessagingStyle.Message(
                    message, System.currentTimeMillis(), senderUser)
            )
            sMessage.append(message)
        }

        messagingStyle.setGroupConversation(false)

        val intent = Intent(context, appClass)
        intent.putExtra("app_value", appExtraValue)
        // CLEAR_TASK together with NEW_TASK clears the activity's existing task first, so a tap
        // starts the app afresh with the app_value extra.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // FLAG_IMMUTABLE is only added from API level 23
        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The notification id as request code keeps each notification's own app_value; only one
        // posted under the same id (which it replaces) updates it.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags)
        val icon: String = "icon"
        val icon_small: String = "notification_icon"
        val iconID: Int = context.resources.getIdentifier(icon, "mipmap", context.packageName)
        val iconSmallID: Int = context.resources
            .getIdentifier(icon_small, "mipmap", context.packageName)
        val iconColorID: Int = context.resources
            .getIdentifier("notification_color", "color", context.packageName)

        notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setStyle(messagingStyle)
            .setContentTitle(title)
            .setContentText(sMessage.toString())
            .setLargeIcon(bitmap) // large icon
            .setContentIntent(pendingIntent)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(longArrayOf(10, 10))

        // Small icon order is the notification_icon mipmap, then the icon mipmap, then the bundled
        // drawable. getIdentifier returns 0 for a name it cannot find, hence the > 0 tests.
        if (iconSmallID > 0) {
            notificationBuilder.setSmallIcon(iconSmallID)
        } else if (iconID > 0) {
            notificationBuilder.setSmallIcon(iconID)
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
        }
        // Without a notification_color resource the accent is red. On API 23 and later the
        // theme-aware getColor overload is called with no theme.
        val colorValue: Int = if (iconColorID <= 0) {
            Color.RED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.resources.getColor(iconColorID, null)
        } else {
            context.resources.getColor(iconColorID)
        }
        notificationBuilder.color = colorValue
        notificationBuilder.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        )
        return notificationBuilder
    }
}
