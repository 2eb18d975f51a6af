/*
 * Keeps app settings in one private SharedPreferences file: the school's centre and radius, a
 * morning minute value, the last Presence.State and the last sync time. Every getter falls back to
 * a default when its key was never written. Setters use apply(), so writes reach disk
 * asynchronously. Doubles are stored as floats, so coordinates lose precision on the way back.
 */
package ru.cyroza.shkola

import android.content.Context
import android.content.SharedPreferences

/** Простое хранилище настроек приложения. */
object Prefs {
    private const val FILE = "shkola"
    // Координаты и радиус школы по умолчанию.
    const val SCHOOL_LAT = 55.6968
    const val SCHOOL_LON = 37.3535
    const val SCHOOL_RADIUS = 450f

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A float holds about seven significant digits, so a saved 55.6968 comes back near, but not
     * exactly equal to, the original double.
     */
    fun schoolLat(ctx: Context) = sp(ctx).getFloat("lat", SCHOOL_LAT.toFloat()).toDouble()
    fun schoolLon(ctx: Context) = sp(ctx).getFloat("lon", SCHOOL_LON.toFloat()).toDouble()
    fun schoolRadius(ctx: Context) = sp(ctx).getFloat("radius", SCHOOL_RADIUS)

    /**
     * All three values go in one edit, so after apply() a reader never sees a new centre with an
     * old radius.
     */
    fun setSchool(ctx: Context, lat: Double, lon: Double, radius: Float) {
        sp(ctx).edit()
            .putFloat("lat", lat.toFloat())
            .putFloat("lon", lon.toFloat())
            .putFloat("radius", radius)
            .apply()
    }

    fun morningMin(ctx: Context) = sp(ctx).getInt("morning", 400)
    fun setMorningMin(ctx: Context, m: Int) {
        sp(ctx).edit().putInt("morning", m).apply()
    }

    /**
     * Unsaved state reads as zero times and inside=false. The keys must match savePresence.
     */
    fun presence(ctx: Context): Presence.State {
        val s: SharedPreferences = sp(ctx)
        return Presence.State(
            checkedAt = s.getLong("p_at", 0),
            inside = s.getBoolean("p_in", false),
            lastInsideAt = s.getLong("p_last_in", 0),
            leftAt = s.getLong("p_left", 0),
        )
    }

    fun savePresence(ctx: Context, st: Presence.State) {
        sp(ctx).edit()
            .putLong("p_at", st.checkedAt)
            .putBoolean("p_in", st.inside)
            .putLong("p_last_in", st.lastInsideAt)
            .putLong("p_left", st.leftAt)
            .apply()
    }

    /**
     * Returns 0 when no sync has ever been recorded.
     */
    fun lastSync(ctx: Context) = sp(ctx).getLong("last_sync", 0)
    fun setLastSync(ctx: Context, t: Long) {
        sp(ctx).edit().putLong("last_sync", t).apply()
    }
}
