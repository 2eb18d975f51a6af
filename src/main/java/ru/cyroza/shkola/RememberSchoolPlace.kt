/*
 * Saves the current place as the school location, shows whether that worked, then refreshes
 * widgets and bumps the tick.
 */
package ru.cyroza.shkola

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState

suspend fun rememberSchoolPlace(ctx: Context, tickState: MutableIntState) {
    val ok = Presence.rememberHere(ctx)
    Toast.makeText(
        ctx,
        if (ok) "Запомнил место школы" else "Не удалось определить место",
        Toast.LENGTH_SHORT
    ).show()
    DayWidget.updateAll(ctx)
    tickState.intValue++
}
