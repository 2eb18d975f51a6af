/*
 * Checks that a Store written with save comes back from Store.load with every field intact: the
 * scalar fields, the plans keyed by date, the marks and the set of known mark ids. It also checks
 * that a data.json that is not valid JSON loads as a store with no plans and no next school day.
 */
package ru.cyroza.shkola

import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.cyroza.shkola.stubs.AppRunner
import androidx.test.core.app.ApplicationProvider.getApplicationContext

@RunWith(AppRunner::class)
class StoreTest {
    @Test fun saveAndLoadKeepEverythingAndABrokenFileGivesAnEmptyStore() {
        val ctx = getApplicationContext<App>()
        val day = schoolDay(LocalDate.of(2026, 12, 14)).let {
            // Adds a copy of the first item that has an attachment and a teacher, and clears
            // parity, so the round trip also covers a file list, a teacher name and a null parity.
            it.copy(parity = null, items = it.items + it.items[0].copy(files = listOf(FileRef("a.pdf", "https://x/a.pdf")), teacher = "Иванова"))
        }
        val st = Store(updated = 5, problem = null, sid = "u.7", plans = sortedMapOf(day.date to day),
            marks = listOf(Mark("m1", "Физика", "2026-12-01", 1.5, "5")), knownMarks = mutableSetOf("m1"), loginNotifiedAt = 9)
        st.save(ctx)
        val back = Store.load(ctx)
        // The four scalar fields are compared as one list, so a single failure shows all of them
        // at once, including a null problem that must stay null.
        assertEquals(listOf(5L, null, "u.7", 9L), listOf(back.updated, back.problem, back.sid, back.loginNotifiedAt))
        assertEquals(st.plans, back.plans)
        assertEquals(st.marks to st.knownMarks, back.marks to back.knownMarks)

        // Overwrites the saved file with text that does not parse; the next assertions expect load
        // to give an empty store rather than throw.
        File(ctx.filesDir, "data.json").writeText("{broken")
        assertEquals(0, Store.load(ctx).plans.size)
        // LocalDate.MIN is the earliest start date there is, so any stored day would be found;
        // with no plans the result must be null.
        assertNull(Store.load(ctx).nextSchoolDay(LocalDate.MIN))
    }
}
