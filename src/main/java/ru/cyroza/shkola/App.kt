/*
 * Creates notification channels and registers periodic sync at process start.
 */
package ru.cyroza.shkola

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notify.channels(this)
        Sync.schedulePeriodic(this)
    }
}
