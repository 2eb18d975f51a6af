package ru.cyroza.shkola

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalTime

// Фоновая синхронизация через WorkManager: проверка присутствия и обновление
// расписания — только принудительно или если оно устарело и сейчас не ночь.
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext
        // Сначала проверка присутствия; её ошибки не мешают синхронизации.
        runCatching { Presence.check(app) }
        val force = inputData.getBoolean("force", false)
        val hour = LocalTime.now().hour
        // Quiet hours run from 23:00 up to but not including 06:00 local time, so hour 23 and hour
        // 5 count as quiet.
        val quiet = hour < 6 || hour >= 23
        // Stale means more than 25 minutes, i.e. 1,500,000 ms, since the last recorded sync.
        val stale = System.currentTimeMillis() - Prefs.lastSync(app) > 25 * 60_000L
        if (force || (stale && !quiet)) runCatching { Sync.run(app) }
        DayWidget.updateAll(app)
        // Success is returned even when syncing fails, so WorkManager never retries this run.
        return Result.success()
    }
}
