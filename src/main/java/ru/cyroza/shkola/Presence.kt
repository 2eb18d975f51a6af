package ru.cyroza.shkola

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Контроль присутствия в школе: по текущей геопозиции определяем «в школе/вне»
// и сохраняем результат локально через Prefs.
object Presence {

    data class State(
        val checkedAt: Long,
        val inside: Boolean,
        val lastInsideAt: Long,
        val leftAt: Long
    )

    fun allowed(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // Одна разовая проверка присутствия.
    suspend fun check(ctx: Context) {
        if (!allowed(ctx)) return   // без разрешения ничего не проверяем
        val loc = current(ctx) ?: return
        val d = FloatArray(1)
        Location.distanceBetween(
            loc.latitude, loc.longitude, Prefs.schoolLat(ctx), Prefs.schoolLon(ctx), d
        )
        // к радиусу добавляем половину точности (не больше 150 м)
        val inside = d[0] <= Prefs.schoolRadius(ctx) + minOf(loc.accuracy, 150f) / 2

        val now = System.currentTimeMillis()
        val old = Prefs.presence(ctx)
        // Same day means the last inside fix fell on today's local date; a zero lastInsideAt never
        // counts, so an old leave time is not carried into a new day.
        val sameDay = old.lastInsideAt > 0 && day(old.lastInsideAt) == LocalDate.now()
        val st = when {
            inside -> State(now, true, now, 0)                         // здесь — уход забываем
            // The leave time is stamped only on the first outside check after an inside one; later
            // outside checks keep it via the else branch.
            old.inside && sameDay -> State(now, false, old.lastInsideAt, now) // только что ушёл
            else -> State(now, false, old.lastInsideAt, if (sameDay) old.leftAt else 0)
        }
        Prefs.savePresence(ctx, st)
    }

    // «Запомнить это место как школу».
    suspend fun rememberHere(ctx: Context): Boolean {
        val loc = current(ctx) ?: return false
        // The radius is twice the accuracy, clamped to 250..500 m: accuracy 40 m gives 250, 180 m
        // gives 360, 300 m gives 500.
        Prefs.setSchool(ctx, loc.latitude, loc.longitude,
            maxOf(250f, minOf(loc.accuracy * 2, 500f)))
        // The user is at the school right now, so the state starts inside with no leave time.
        Prefs.savePresence(ctx, State(System.currentTimeMillis(), true, System.currentTimeMillis(), 0))
        return true
    }

    // Свежая точка. На Android 11+ — разовый запрос по каждому провайдеру с ожиданием до 20 с.
    // Если свежей точки нет — запасной путь на кэш.
    @SuppressLint("MissingPermission")
    private suspend fun current(ctx: Context): Location? {
        if (!allowed(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The passive provider is skipped here because it requests no fix of its own; it is
            // still read from the cache below.
            for (p in providers.filter { it != LocationManager.PASSIVE_PROVIDER }) {
                val fix = withTimeoutOrNull(20_000) {
                    suspendCancellableCoroutine { c ->
                        val cancel = CancellationSignal()
                        // Cancelling the coroutine, including on timeout, also cancels the
                        // location request.
                        c.invokeOnCancellation { cancel.cancel() }
                        lm.getCurrentLocation(p, cancel, ctx.mainExecutor) {
                            // The callback may come after a timeout or with null; resuming only
                            // while active avoids a second resume.
                            if (c.isActive) c.resume(it)
                        }
                    }
                }
                if (fix != null) return fix
            }
        }
        // Кэш не старше 30 минут, самая точная точка
        return providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 30 * 60_000 }
            .minByOrNull { it.accuracy }
    }

    // Локальный день в часовом поясе устройства
    private fun day(ms: Long) =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()

    fun isToday(ms: Long) = ms > 0 && day(ms) == LocalDate.now()
}
