/*
 * Runs the Play in-app review in two steps. preloadFlow asynchronously requests a ReviewInfo,
 * stores it, and emits load status true or a failure code. showReview launches the review with the
 * stored object; when the flow completes it discards that object and emits both statuses false.
 * canReview only reports whether a stored ReviewInfo is waiting, so preloadFlow has to succeed
 * again before each later review.
 */
package com.talmetia.godotFirebaseEssentials

import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo

class InAppReview(private val godot: Godot) {
    private var reviewManager: ReviewManager
    private var reviewInfo: ReviewInfo? = null

    init {
        val context = godot.requireContext()
        // Debuggable builds get the Play testing FakeReviewManager; other builds get the real
        // manager.
        reviewManager = if (Utils.isDebuggable(context)) {
            FakeReviewManager(godot.requireContext())
        } else {
            ReviewManagerFactory.create(godot.requireContext())
        }
    }

    fun preloadFlow() {
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener{ task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                reviewInfo =  task.result
                GodotPlugin.emitSignal(godot,
                    GodotFirebaseEssentials.TAG,
                    reviewInfoLoadStatus,
                    true)
                Utils.logDebug("InApp Review review info loaded!")
            } else {
                val e = task.exception
                val code = if (e is ReviewException) {
                    e.errorCode
                } else {
                    // Reported when the failure is not a ReviewException, including when
                    // task.exception is null.
                    9999
                }
                Utils.logWarn("ReviewInfo failed to load with error code $code")
                GodotPlugin.emitSignal(godot,
                    GodotFirebaseEssentials.TAG,
                    reviewInfoLoadFailed,
                    code)
            }
        }
    }

    fun showReview() {
        // With no stored ReviewInfo this returns silently and emits no signal.
        if (reviewInfo != null) {
            GodotPlugin.emitSignal(godot,
                GodotFirebaseEssentials.TAG,
                reviewInfoShowStatus,
                true)
            val flow = reviewManager.launchReviewFlow(godot.requireActivity(), reviewInfo!!)
            flow.addOnCompleteListener {
                Utils.logDebug("InApp Review modal closed!")
                // The ReviewInfo is used once and then dropped, so canReview turns false until the
                // next preloadFlow succeeds.
                reviewInfo = null
                GodotPlugin.emitSignal(godot,
                    GodotFirebaseEssentials.TAG,
                    reviewInfoLoadStatus,
                    false)
                GodotPlugin.emitSignal(godot,
                    GodotFirebaseEssentials.TAG,
                    reviewInfoShowStatus,
                    false)
            }
        }
    }

    fun canReview(): Boolean {
        return reviewInfo != null
    }

    companion object {
        /**
         * The payload types are the boxed java.lang classes, to match the boxed Boolean and
         * Integer values that emitSignal receives.
         */
        val reviewInfoLoadStatus = SignalInfo("inapp_review_review_info_load_status", Boolean::class.javaObjectType)
        val reviewInfoLoadFailed = SignalInfo("inapp_review_review_info_load_failed", Int::class.javaObjectType)
        val reviewInfoShowStatus = SignalInfo("inapp_review_shown_status", Boolean::class.javaObjectType)
    }
}
