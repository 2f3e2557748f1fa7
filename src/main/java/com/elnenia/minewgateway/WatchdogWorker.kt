/*
 * Periodically restarts GatewayService when the stored auto-resume flag is set. schedule queues a
 * single periodic request under a fixed name. Each run reads SettingsStore.isAutoResumeScanning
 * and, when it is true, sends the service ACTION_START as a foreground-service start.
 */
package com.elnenia.minewgateway

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Brings scanning back after the app was killed or restarted, but only when it was on (the
 * auto-resume flag that GatewayService keeps in SettingsStore).
 */
class WatchdogWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

  override fun doWork(): Result {
    if (SettingsStore.isAutoResumeScanning(applicationContext)) {
      val intent = Intent(applicationContext, GatewayService::class.java)
        .setAction(GatewayConfig.ACTION_START)
      // On newer platform versions the service started this way must call startForeground within a
      // short time.
      ContextCompat.startForegroundService(applicationContext, intent)
    }
    // Success even when nothing was started, so WorkManager keeps the normal period and never
    // schedules a retry.
    return Result.success()
  }

  companion object {
    /**
     * The unique-work key; changing it would leave a request queued under the old name alongside
     * the new one.
     */
    private const val WORK_NAME = "gateway_watchdog"

    /** Keeps the one periodic request already queued, so each app start does not add another. */
    fun schedule(context: Context) {
      // 15 minutes is the shortest period WorkManager accepts for periodic work.
      val request = PeriodicWorkRequest.Builder(WatchdogWorker::class.java, 15, TimeUnit.MINUTES).build()
      WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
  }
}
