package com.dalnonia.ianygo

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dalnonia.ianygo.service.ConnectSocketService

class Work(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        ConnectSocketService.startConnect()
        // Reports success whenever startConnect returns without throwing.
        return Result.success()
    }
}
