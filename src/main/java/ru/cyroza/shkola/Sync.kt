package ru.cyroza.shkola

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import org.json.JSONObject
import java.time.LocalDate
import java.util.concurrent.TimeUnit

// Тащит страницы в фоне и складывает в кэш. Здесь же решается, когда
// напоминать о необходимости войти заново.

private fun JSONObject?.kind(): String? = this?.optString("kind")

object Sync {

    enum class Result { OK, LOGIN, CAPTCHA, NET }

    suspend fun run(ctx: Context): Result {
        val st = Store.load(ctx)
        val base = WebLoader.SITE
        val sid = st.sid
        val urls = listOf(
            "$base/journal-app/$sid",
            "$base/journal-app/$sid/week.-1",
            "$base/journal-schedule-action/$sid",
            "$base/journal-schedule-action/$sid/week.-1",
            "$base/journal-student-grades-action/$sid",
        )

        val loaded = WebLoader.load(ctx, urls)
        // Успех определяется не кодом ответа, а распознанным типом страницы:
        // всё, что не дневник, расписание или оценки, считается сбоем.
        val failure = loaded.firstOrNull { it == null || it.kind() !in setOf("diary", "schedule", "grades") }

        if (loaded.any { it == null } || failure != null) {
            // A null page has a null kind and becomes "net". Any kind other than captcha or login
            // also maps to "net".
            val bad = failure.kind() ?: "net"
            st.problem = if (bad == "captcha" || bad == "login") bad else "net"
            val now = System.currentTimeMillis()
            // Напоминаем о входе не чаще раза в 6 часов.
            if (st.problem != "net" && now - st.loginNotifiedAt > 6 * 3600 * 1000) {
                Notify.login(ctx, st.problem == "captcha")
                st.loginNotifiedAt = now
            }
            st.save(ctx)
            DayWidget.updateAll(ctx)
            return when (st.problem) { "login" -> Result.LOGIN; "captcha" -> Result.CAPTCHA; else -> Result.NET }
        }

        // sid берём из загруженных страниц, если он там нашёлся
        val foundSid = loaded.firstNotNullOfOrNull { it?.optString("sid")?.takeIf(String::isNotBlank) }
        if (foundSid != null) st.sid = foundSid

        val today = LocalDate.now()
        // Пары «дневник + расписание» для обеих загруженных недель.
        val built = Merge.build(
            listOf(loaded[0]!! to loaded[2], loaded[1]!! to loaded[3]),
            today
        )
        if (built.isNotEmpty()) {
            // дни начиная со вчерашнего, которых нет в ответе сайта, сохраняем
            val keep = st.plans.filterKeys { it >= today.minusDays(1) && it !in built }
            st.plans = (keep + built).toSortedMap()
        }

        val allMarks = Merge.parseMarks(loaded[4]!!)
        // An empty result keeps the previous marks and known ids, so an empty grades page does not
        // wipe them.
        if (allMarks.isNotEmpty()) {
            // Уведомляем только о новом: при первом запуске базы ещё нет
            val fresh = allMarks.filter { it.id !in st.knownMarks }
            if (st.knownMarks.isNotEmpty() && fresh.isNotEmpty()) Notify.newMarks(ctx, fresh)
            // The set is replaced, not merged, so an id that disappears from the site and later
            // returns is reported again.
            st.knownMarks = allMarks.map { it.id }.toMutableSet()
            st.marks = allMarks
        }

        st.problem = null
        st.updated = System.currentTimeMillis()
        st.save(ctx)
        Prefs.setLastSync(ctx, st.updated)
        Alarms.rescheduleAll(ctx)
        DayWidget.updateAll(ctx)
        return Result.OK
    }

    // --- планирование ---

    fun schedulePeriodic(ctx: Context) {
        // 15 минут — минимум, который разрешает WorkManager
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled job in place, so calling this on every start does not
        // reset its period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** Внеочередной запуск синхронизации. */
    fun now(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("force" to true))
            .build()
        // REPLACE cancels any pending forced run before enqueueing this one.
        WorkManager.getInstance(ctx).enqueueUniqueWork("sync-now", ExistingWorkPolicy.REPLACE, req)
    }
}
