/*
 * Tests the home screen widget through Robolectric's AppWidgetManager shadow and tests
 * Status.compute directly. The first test checks an empty widget, then saves tomorrow's school day
 * and calls DayWidget.updateAll. It expects the first lesson, the lesson list and the text of what
 * to bring, and it expects the two click targets to start MainActivity and a view intent for the
 * day page. The second test steps through fixed times of one school day and reads pill, hero
 * label, timer target, next lesson line, bring title and footer. It also covers a day off, an
 * empty store and two problem values.
 */
package ru.cyroza.shkola

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.cyroza.shkola.stubs.AppRunner

@RunWith(AppRunner::class)
class WidgetTest {
    @get:Rule val phone = Phone()

    @Test fun widgetRendersTheDayAndOpensTheAppAndTheDayPage() {
        val widgets = shadowOf(AppWidgetManager.getInstance(phone.app))
        val id = phone.placeWidget()
        // Calls getViewFor on every use, so after updateAll it reads the newly rendered views, not
        // a stale copy.
        fun text(v: Int) = widgets.getViewFor(id).findViewById<TextView>(v).text.toString()
        assertEquals("НЕТ ДАННЫХ", text(R.id.w_hero_label))

        val tomorrow = LocalDate.now().plusDays(1)
        saveStore(phone.app, schoolDay(tomorrow))
        DayWidget.updateAll(phone.app)
        assertEquals("ЗАВТРА · ПЕРВЫЙ УРОК В 8:30", text(R.id.w_hero_label))
        assertEquals("Математика" to "214", text(R.id.w_subject) to text(R.id.w_room))
        assertEquals(2, widgets.getViewFor(id).findViewById<ViewGroup>(R.id.w_list).childCount)
        assertEquals("Учебники и тетради: Математика\nСпортивная форма\nНе забудь (Математика): принести циркуль",
            text(R.id.w_bring_text))

        widgets.getViewFor(id).findViewById<View>(R.id.w_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(phone.app).nextStartedActivity.component!!.className)
        widgets.getViewFor(id).findViewById<View>(R.id.w_prep).performClick()
        val prep = shadowOf(phone.app).nextStartedActivity
        // The prep button opens the UCHEBA address with the day in ISO form after "#/day/": when
        // today is 2026-12-14, dataString ends in "#/day/2026-12-15".
        assertEquals(Intent.ACTION_VIEW to "${DayWidget.UCHEBA}#/day/$tomorrow", prep.action to prep.dataString)
    }

    @Test fun statusFollowsTheSchoolDay() {
        val day = LocalDate.of(2026, 12, 14)
        // 2026-12-14 is a Monday. Plans exist only for it and for Thursday 2026-12-17 (day plus
        // 3), so after Monday's lessons the next school day is Thursday, and Tuesday (day plus 1)
        // has no plan.
        val st = Store(updated = 1, plans = sortedMapOf(day to schoolDay(day), day.plusDays(3) to schoolDay(day.plusDays(3))))
        // Every call reuses the same st, so changing st.problem below changes what later calls
        // compute.
        fun at(t: String) = Status.compute(phone.app, st, LocalDateTime.of(day, java.time.LocalTime.parse(t)))

        val before = at("07:30")
        // 07:30 is 60 minutes before the first lesson at 8:30, which shows as "1 ч 00 мин"; the
        // timer counts down to that 8:30.
        assertEquals("до уроков 1 ч 00 мин" to "ПЕРВЫЙ УРОК · 8:30", before.pill to before.heroLabel)
        assertEquals(LocalDateTime.of(day, java.time.LocalTime.of(8, 30)), before.timerTarget)
        val during = at("08:40")
        // 08:40 falls inside the first lesson, which ends at 9:15.
        assertEquals("в школе · 1 урок" to "СЕЙЧАС · ДО 9:15", during.pill to during.heroLabel)
        assertEquals(true, during.nextLine!!.startsWith("Дальше в 9:25: Физкультура"))
        val pause = at("09:20")
        // 09:20 lies between the first lesson's end at 9:15 and the next start at 9:25, so it
        // counts as a break.
        assertEquals("в школе · перемена" to "ПЕРЕМЕНА · ДАЛЬШЕ", pause.pill to pause.heroLabel)
        // At 09:30 the 9:25 lesson is running, and no lesson follows it that day.
        assertEquals("Это последний урок на сегодня", at("09:30").nextLine)
        val after = at("11:00")
        // At 11:00 Monday's lessons are over, so the hero label and the bring title name Thursday,
        // the next day that has a plan.
        assertEquals("уроки закончились" to "ЧЕТВЕРГ, 17 ДЕКАБРЯ · ПЕРВЫЙ УРОК В 8:30", after.pill to after.heroLabel)
        assertEquals("ВЗЯТЬ В ЧЕТВЕРГ", after.bringTitle)
        val off = Status.compute(phone.app, st, LocalDateTime.of(day.plusDays(1), java.time.LocalTime.NOON))
        assertEquals("выходной", off.pill)
        // A store that was never filled gives no hero and the "never updated" footer.
        val none = Status.compute(phone.app, Store(), LocalDateTime.of(day, java.time.LocalTime.NOON))
        assertEquals("нет данных" to "ещё не обновлялось", none.pill to none.footer)
        assertNull(none.hero)
        st.problem = "captcha"
        assertEquals("Сайт спрашивает «не робот?» — открой приложение", at("07:30").footer)
        st.problem = "login"
        // A "login" problem marks the footer as a warning; the text of that footer is not checked
        // here.
        assertEquals(true, at("07:30").footerWarn)
    }
}
