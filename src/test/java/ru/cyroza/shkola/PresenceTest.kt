/*
 * Robolectric tests for Presence, driving the shadow LocationManager with fixes near or away from
 * the school point from Prefs. Each Presence call runs through phone.await, off the main thread,
 * while the main looper keeps running. The results are read back from Prefs.
 */
package ru.cyroza.shkola

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.cyroza.shkola.stubs.AppRunner

@RunWith(AppRunner::class)
class PresenceTest {
    @get:Rule val phone = Phone()

    /**
     * Sets both the last known fix and a live update, so either way of reading the location sees
     * the same point.
     */
    private fun at(lat: Double, lon: Double, accuracy: Float = 20f) {
        val lm = phone.app.getSystemService(LocationManager::class.java)
        val loc = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc)
        shadowOf(lm).simulateLocation(loc)
    }

    @Test fun checkTellsInsideThenJustLeft() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0.001° of latitude is about 111 m from the school.
        at(Prefs.SCHOOL_LAT + 0.001, Prefs.SCHOOL_LON)
        phone.await { Presence.check(phone.app) }
        assertTrue(Prefs.presence(phone.app).inside)
        // 0.02° of latitude is about 2.2 km away, so the check must switch to outside and stamp
        // leftAt with today.
        at(Prefs.SCHOOL_LAT + 0.02, Prefs.SCHOOL_LON)
        phone.await { Presence.check(phone.app) }
        val p = Prefs.presence(phone.app)
        assertFalse(p.inside)
        assertTrue(Presence.isToday(p.leftAt))
    }

    @Test fun noPermissionSavesNothing() {
        at(Prefs.SCHOOL_LAT, Prefs.SCHOOL_LON)
        phone.await { Presence.check(phone.app) }
        // Without permission checkedAt stays 0, meaning no check result was saved.
        assertEquals(0L, Prefs.presence(phone.app).checkedAt)
    }

    @Test fun rememberHereSavesThePlaceWithItsRadius() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        at(55.75, 37.61, accuracy = 180f)
        // Coarse permission is enough to remember the place.
        assertTrue(phone.await { Presence.rememberHere(phone.app) })
        assertEquals(55.75, Prefs.schoolLat(phone.app), 1e-4)
        // A fix with accuracy 180 m gives a stored radius of 360.
        assertEquals(360f, Prefs.schoolRadius(phone.app))
        // Remembering the place also marks the phone as inside.
        assertTrue(Prefs.presence(phone.app).inside)
    }
}
