/*
 * Posts a plain text local notification when a broadcast arrives. onReceive reads the id, title,
 * message, app value and channel name from the intent extras, and makes sure the channel exists on
 * Android 8.0 and later. It then resolves the app activity by name and wraps it in a PendingIntent
 * that carries the app value. It picks the icons and color from resources found by name and posts
 * the notification under the given id. drawableToBitmap turns the app icon into the large-icon
 * bitmap on Android 8.0 and later.
 */
package com.talmetia.godotFirebaseEssentials

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import com.talmetia.godotFirebaseAnalytics.R

class LocalNotificationReceiverNormal : BroadcastReceiver() {
    private val TAG = "Notification"
    val NOTIFICATION_CHANNEL_ID = "10001"

    override fun onReceive(context: Context, intent: Intent) {
        // A missing notification_id becomes 0, so notifications sent without one replace each
        // other.
        val notificationId = intent.getIntExtra("notification_id", 0)
        val message = intent.getStringExtra("message")
        val title = intent.getStringExtra("title")
        val appExtraValue = intent.getStringExtra("app_value")
        val channelName = intent.getStringExtra("notification_channel_name")

        Log.i(TAG, "Receive notification: $notificationId, $message, $title, $appExtraValue, $channelName")
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance).apply {
                // Configure the notification channel.
                setShowBadge(true)
                notificationManager.createNotificationChannel(this)
            }
        }

        // The channel has already been created at this point, so if the class is missing the
        // channel stays but nothing is posted.
        val appClass: Class<*> = try {
            Class.forName("com.syvora.game.GodotApp")
        } catch (e: ClassNotFoundException) {
            return
        }
        val resultIntent = Intent(context, appClass)
        // CLEAR_TASK with NEW_TASK clears the activity's task before launching, so a tap restarts
        // the app with the app_value extra.
        resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TASK
        resultIntent.putExtra("app_value", appExtraValue)
        // FLAG_IMMUTABLE is only added from API level 23
        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The notification id as request code keeps each notification's own app_value; only one
        // posted under the same id (which it replaces) updates it.
        val pendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent, flags)

        val icon = "icon"
        val icon_small = "notification_icon"
        // getIdentifier yields 0 when no mipmap of that name exists. The icon choices and color
        // choice below test for that 0.
        val iconID = context.resources
            .getIdentifier(icon, "mipmap", context.packageName)
        val iconSmallID = context.resources
            .getIdentifier(icon_small, "mipmap", context.packageName)
        var bitmap: Bitmap? = null
        // From API 26 the mipmap may be an adaptive icon defined in XML, which decodeResource
        // cannot read. On those versions it is loaded as a Drawable and rendered into a bitmap
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Getting bitmap icon from APP_resources
            val appLogo: Drawable? = ResourcesCompat
                .getDrawable(context.resources, iconID, null)
            if (appLogo != null) {
                bitmap = drawableToBitmap(appLogo)
            }
        } else {
            // decodeResource returns null for a resource it cannot decode. The large icon is then
            // left unset.
            bitmap = BitmapFactory.decodeResource(context.resources, iconID)
        }
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
        val iconColorID = context.resources
            .getIdentifier("notification_color", "color", context.packageName)
        notificationBuilder.setShowWhen(false)
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(message)
        // Prefer the dedicated notification icon, then the app icon
        if (iconSmallID > 0) {
            notificationBuilder.setSmallIcon(iconSmallID)
        } else if (iconID > 0) {
            notificationBuilder.setSmallIcon(iconID)
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_ic_notification)
        }
        notificationBuilder.setLargeIcon(bitmap)
        notificationBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
        notificationBuilder.setTicker(message)
        // true – to auto cancel notification
        notificationBuilder.setAutoCancel(true)
        notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
        notificationBuilder.setColorized(true)
        // With no notification_color resource the accent falls back to red. Otherwise the resource
        // value is used, through the theme-aware overload on API 23 and later.
        if (iconColorID <= 0) {
            notificationBuilder.color = Color.RED
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                notificationBuilder.color = context.resources.getColor(iconColorID, null)
            } else {
                notificationBuilder.color = context.resources.getColor(iconColorID)
            }
        }

        notificationBuilder.setContentIntent(pendingIntent)
        // Reports a count of one to launchers that show badge numbers.
        notificationBuilder.setNumber(1)
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        notificationBuilder.setVibrate(longArrayOf(10, 10))
        // On Android 8.0 and later the channel's importance, sound and vibration take precedence.
        // The priority, sound and vibration set here mainly matter on older versions.
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH)

        notificationBuilder.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        )
        // Build the notification
        val notification: Notification = notificationBuilder.build()
        // Send the notification
        notificationManager.notify(notificationId, notification)
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable, or a BitmapDrawable
     * without a bitmap, is drawn onto a new ARGB_8888 bitmap.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }
        // A drawable with no intrinsic size reports a non-positive width or height, such as -1,
        // and gets a 1x1 bitmap. One reporting 192x144 gets a 192x144 bitmap.
        val bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            ) // Single color bitmap will be created of 1x1 pixel
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw. They stretch the drawable over the whole bitmap,
        // including the 1x1 case.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
