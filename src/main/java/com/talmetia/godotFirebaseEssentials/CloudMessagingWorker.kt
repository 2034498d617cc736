package com.talmetia.godotFirebaseEssentials

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Completes immediately with success and does no processing of the message.
 */
class CloudMessagingWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    override fun doWork(): Result {

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
