/*
 * Checks that starting App creates exactly the four notification channels and leaves the unique
 * "sync" work enqueued.
 */
package ru.cyroza.shkola

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.cyroza.shkola.stubs.AppRunner

@RunWith(AppRunner::class)
class AppStartTest {
    @Test fun startMakesChannelsAndSchedulesSync() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(setOf("lessons", "marks", "morning", "login"), nm.notificationChannels.map { it.id }.toSet())
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
