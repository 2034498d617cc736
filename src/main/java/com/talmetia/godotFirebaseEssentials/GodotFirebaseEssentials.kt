/*
 * Exposes analytics, remote config, sharing, cloud messaging, local notification and in-app review
 * calls to Godot scripts by forwarding each @UsedByGodot method to one of six component objects.
 * The constructor builds all six components with the same Godot instance. Methods that return a
 * value call their component directly on the caller's thread. Most methods that return nothing
 * post the call to the Android UI thread with godot.runOnUiThread, so they return before the work
 * runs. Components report results back through the signals listed in getPluginSignals, and the
 * companion's weak reference lets other classes reach the plugin.
 */
package com.talmetia.godotFirebaseEssentials

import java.lang.ref.WeakReference

import org.godotengine.godot.Dictionary
import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/**
 * Godot builds this plugin and passes in its Godot instance, which every component shares.
 */
class GodotFirebaseEssentials(godot: Godot) : GodotPlugin(godot) {
    /**
     * All components are built eagerly in the constructor, so any component that needs a context
     * at construction (InAppReview calls requireContext in its init) needs Godot's context to be
     * available by then.
     */
    private val analytics = FirebaseAnalytics(godot)
    private val remoteConfig = RemoteConfig(godot)
    private val share = Share(godot)
    private val cloudMessaging = CloudMessaging(godot)
    private val localNotifications = LocalNotifications(godot)
    private val inAppReview = InAppReview(godot)

    init {
        // Lets other classes reach the plugin without keeping it alive. Before this constructor
        // has run, essentials is null.
        essentials = WeakReference(this)
        Utils.logDebug("GodotFirebaseEssentials initialized!")
    }

    /*
     * ALL GETTERS AND SETTERS FOR BASIC STUFF
     */
    override fun getPluginName(): String {
        return "GodotFirebaseEssentials"
    }

    /**
     * Each signal a component emits must be listed here. Godot only delivers signals that a plugin
     * registered, so a signal added to a component but left out of this set never reaches scripts.
     */
    override fun getPluginSignals(): Set<SignalInfo> {
        return setOf(
            RemoteConfig.loadedSignal,
            Share.wallpaperSetSignal,
            CloudMessaging.subscribedSignal,
            CloudMessaging.unsubscribedSignal,
            CloudMessagingService.dataReceivedSignal,
            CloudMessagingService.messageReceivedSignal,
            LocalNotifications.recoveredExtrasSignalInfo,
            InAppReview.reviewInfoLoadStatus,
            InAppReview.reviewInfoLoadFailed,
            InAppReview.reviewInfoShowStatus,
        )
    }

    /**
     * Widens the inherited getter to public, so code holding the plugin through the companion's
     * essentials reference can reach the Godot instance.
     */
    public override fun getGodot(): Godot {
        return super.getGodot()
    }

    /*
     * ANALYTICS ADAPTERS
     */
    @UsedByGodot
    fun analytics_send_custom(key: String, value: String) {
        // Posting makes this call asynchronous: the script gets control back at once, and any
        // failure inside the component happens on the UI thread rather than in the caller.
        godot.runOnUiThread {
            analytics.analyticsSendCustom(key, value)
        }
    }

    @UsedByGodot
    fun analytics_send_events(key: String, data: Dictionary) {
        godot.runOnUiThread {
            analytics.analyticsSendEvents(key, data)
        }
    }

    @UsedByGodot
    fun test_crash() {
        // Only crashes on debuggable builds
        val context = godot.requireContext()
        // The throw happens on the thread that called test_crash, not on the UI thread, because
        // this method is not posted through runOnUiThread.
        if (Utils.isDebuggable(context)) {
            throw RuntimeException("This is a test crash!")
        }
    }

    /*
     * REMOTE CONFIG ADAPTERS
     */
    @UsedByGodot
    fun remote_config_get_boolean(pname: String): Boolean {
        // The remote config getters run synchronously on the caller's thread, since a value posted
        // to the UI thread could not be returned from here.
        return remoteConfig.getBoolean(pname)
    }

    @UsedByGodot
    fun remote_config_get_double(pname: String): Float {
        // Returns the Float that remoteConfig.getDouble gives, despite the name.
        return remoteConfig.getDouble(pname)
    }

    @UsedByGodot
    fun remote_config_get_int(pname: String): Int {
        return remoteConfig.getInt(pname)
    }

    @UsedByGodot
    fun remote_config_get_string(pname: String): String {
        return remoteConfig.getString(pname)
    }

    @UsedByGodot
    fun remote_config_loaded(): Boolean {
        return remoteConfig.loaded()
    }

    @UsedByGodot
    fun remote_config_set_defaults(defs: Dictionary) {
        // Because setDefaults is posted, a remote_config_get_* call made right after this may run
        // before the defaults are applied.
        godot.runOnUiThread {
            remoteConfig.setDefaults(defs)
        }
    }


    /*
     * SHARE ADAPTERS
     */
    @UsedByGodot
    fun share_text(title: String, subject: String, text: String) {
        godot.runOnUiThread {
            share.shareText(title, subject, text)
        }
    }

    @UsedByGodot
    fun share_pic(path: String, title: String, subject: String, text: String) {
        godot.runOnUiThread {
            share.sharePic(path, title, subject, text)
        }
    }

    @UsedByGodot
    fun share_set_pic_wallpaper(path: String) {
        godot.runOnUiThread {
            share.setPicWallpaper(path)
        }
    }

    @UsedByGodot
    fun can_set_pic_wallpaper(): Boolean {
        // Synchronous, like the remote config getters, so the script can check this before calling
        // share_set_pic_wallpaper.
        return share.canSetPicWallpaper()
    }

    override fun onMainRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        // Only requestCode and grantResults reach share. Every permission result from the activity
        // is routed to it, whatever code it carries.
        share.onRequestPermissionResult(requestCode, grantResults)
    }

    /*
     * CLOUD MESSAGING ADAPTERS
     */
    @UsedByGodot
    fun cloudmessaging_subscribe_to_topic(topicName: String) {
        godot.runOnUiThread {
            cloudMessaging.subscribeToTopic(topicName)
        }
    }

    @UsedByGodot
    fun cloudmessaging_unsubscribe_from_topic(topicName: String) {
        godot.runOnUiThread {
            cloudMessaging.unsubscribeFromTopic(topicName)
        }
    }

    // LOCAL NOTIFICATIONS ADAPTERS
    @UsedByGodot
    fun local_notification_has_permission(): Boolean {
        return localNotifications.hasNotificationPermission()
    }

    @UsedByGodot
    fun local_notification_request_permission() {
        godot.runOnUiThread {
            localNotifications.requestNotificationPermission()
        }
    }

    @UsedByGodot
    fun local_notification_get_startup_extras() {
        godot.runOnUiThread {
            localNotifications.getStartupExtras()
        }
    }

    @UsedByGodot
    fun schedule_local_notification_normal(
        message: String,
        title: String,
        appExtraValue: String,
        channelName: String,
        interval: Int,
        tag: Int
    ) {
        // Logs on the caller's thread before posting, so the log line appears even if the posted
        // call later fails.
        Utils.logDebug("LocalNotification called with: $message, $interval, $tag")
        godot.runOnUiThread {
            localNotifications.showLocalNotificationNormal(
                message,
                title,
                appExtraValue,
                channelName,
                interval,
                tag
            )
        }
    }

    @UsedByGodot
    fun schedule_local_repeating_notification_normal(
        message: String,
        title: String,
        appExtraValue: String,
        channelName: String,
        interval: Int,
        tag: Int,
        repeat_duration: Int
    ) {
        Utils.logDebug("LocalNotification called with: $message, $interval, $tag")
        godot.runOnUiThread {
            // Identical to the single notification path except that repeat_duration is passed on
            // as the last argument.
            localNotifications.showRepeatingNotificationNormal(
                message,
                title,
                appExtraValue,
                channelName,
                interval,
                tag,
                repeat_duration
            )
        }
    }

    @UsedByGodot
    fun cancel_local_notification_normal(tag: Int) {
        Utils.logDebug("LocalNotification cancel called with: $tag")
        godot.runOnUiThread {
            // The tag is passed unchanged, so it is the only link between this call and the
            // notification being cancelled.
            localNotifications.cancelLocalNotificationNormal(tag)
        }
    }

    @UsedByGodot
    fun schedule_local_notification_message(
        contentTitle: String,
        userName: String,
        senderName: String,
        messageList: Array<String?>,
        senderImgPath: String,
        appExtraValue: String,
        channelName: String,
        interval: Int,
        tag: Int
    ) {
        Utils.logDebug("LocalNotification Message called with: $contentTitle, $interval, $tag")
        godot.runOnUiThread {
            localNotifications.showLocalNotificationMessage(
                contentTitle,
                userName,
                senderName,
                messageList,
                senderImgPath,
                appExtraValue,
                channelName,
                interval,
                tag
            )
        }
    }

    @UsedByGodot
    fun schedule_local_repeating_notification_message(
        contentTitle: String,
        userName: String,
        senderName: String,
        messageList: Array<String?>,
        senderImgPath: String,
        appExtraValue: String,
        channelName: String,
        interval: Int,
        tag: Int,
        repeat_duration: Int
    ) {
        Utils.logDebug("LocalNotification Message called with: $contentTitle, $interval, $tag")
        godot.runOnUiThread {
            localNotifications.showRepeatingNotificationMessage(
                contentTitle,
                userName,
                senderName,
                messageList,
                senderImgPath,
                appExtraValue,
                channelName,
                interval,
                tag,
                repeat_duration
            )
        }
    }

    @UsedByGodot
    fun cancel_local_notification_message(tag: Int) {
        Utils.logDebug("LocalNotification Message cancel called with: $tag")
        godot.runOnUiThread {
            localNotifications.cancelLocalNotificationMessage(tag)
        }
    }

    // INAPP REVIEW ADAPTERS
    @UsedByGodot
    fun inapp_review_preload_flow() {
        godot.runOnUiThread {
            inAppReview.preloadFlow()
        }
    }

    @UsedByGodot
    fun inapp_review_can_review(): Boolean {
        // True only between a successful inapp_review_preload_flow and the end of the next shown
        // review.
        return inAppReview.canReview()
    }

    @UsedByGodot
    fun inapp_review_show_review() {
        // Does nothing unless a preload has already succeeded; see InAppReview.showReview.
        godot.runOnUiThread {
            inAppReview.showReview()
        }
    }

    companion object {
        /**
         * Equal to getPluginName's string. InAppReview passes TAG as the plugin name when emitting
         * signals, so the two values must stay the same for its signals to arrive.
         */
        const val TAG = "GodotFirebaseEssentials"
        /**
         * Set in init, null before. It can be cleared once the plugin is collected, so get() may
         * return null.
         */
        var essentials: WeakReference<GodotFirebaseEssentials>? = null
    }
}
