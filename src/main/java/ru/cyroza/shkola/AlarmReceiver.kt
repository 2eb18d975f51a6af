/*
 * Handles alarm broadcasts: a lesson alarm posts a notification from the intent extras, and a
 * morning alarm checks today's plan, then reschedules. Every broadcast ends with a widget refresh.
 */
package ru.cyroza.shkola

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Alarms.A_LESSON -> Notify.lesson(
                ctx,
                intent.getStringExtra("subject").orEmpty(),
                intent.getStringExtra("room").orEmpty(),
                intent.getStringExtra("kind").orEmpty(),
                intent.getStringExtra("teacher").orEmpty(),
                intent.getStringExtra("time").orEmpty())

            Alarms.A_MORNING -> {
                // Утреннее напоминание — только в учебный день и если есть что взять.
                val st = Store.load(ctx)
                // takeIf turns a day with no lessons into null, so lessons.first() below always
                // has an element.
                val dp = st.plan(LocalDate.now())?.takeIf { !it.dayOff }
                if (dp != null) {
                    val (any, list) = Status.bring(dp)
                    if (any) Notify.morning(ctx, dp.lessons.first().startText, list)
                }
                Alarms.rescheduleAll(ctx) // запланировать утро следующего дня
            }
        }
        // Runs for every action, including A_TICK, which has no branch above.
        DayWidget.updateAll(ctx)
    }
}
