/*
 * Renders the notifications section as a lazy-list item. The two permission rows re-read their
 * state on each composition, and two buttons shift the stored morning reminder time in steps of
 * ten. Each button writes the preference, reschedules alarms, then bumps the shared tick counter
 * so anything reading it recomposes.
 */
package ru.cyroza.shkola

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.content.Intent
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

// Секция «Уведомления»: разрешение на уведомления, точные будильники и время утреннего напоминания
internal class MoreTabNotificationItem(
    private val ctx: Context,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val tickState: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Section("Уведомления") {
            // Below API 33 there is no runtime permission, so the row shows as granted. On 33 and
            // above it reflects the current grant.
            val notifGranted = Build.VERSION.SDK_INT < 33 ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            Row2(
                "Показывать уведомления",
                notifGranted
            ) {
                // A tap only requests the permission on 33 and above. The answer goes to the
                // caller's launcher callback.
                if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            val canExact = Alarms.canExact(ctx)
            Row2("Точно за 2 минуты до урока", canExact) {
                // The exact-alarm settings screen exists only from API 31, so on older devices a
                // tap does nothing.
                if (Build.VERSION.SDK_INT >= 31) {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:${ctx.packageName}")
                        )
                    )
                }
            }
            // Read once per composition, so both buttons step from this snapshot until the tick
            // bump forces a re-read.
            val mm = Prefs.morningMin(ctx)
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Утром «что взять» в ${hm(mm)}",
                    color = Ink,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                // Clamped to at least 5*60, so 305 − 10 = 295 becomes 300. Alarms are rescheduled
                // before the tick.
                SoftButton("−10", {
                    Prefs.setMorningMin(ctx, (mm - 10).coerceAtLeast(5 * 60)); Alarms.rescheduleAll(ctx); tickState.intValue++
                })
                Spacer(Modifier.width(6.dp))
                SoftButton("+10", {
                    // Capped at 8*60, so 475 + 10 = 485 becomes 480.
                    Prefs.setMorningMin(ctx, (mm + 10).coerceAtMost(8 * 60)); Alarms.rescheduleAll(ctx); tickState.intValue++
                })
            }
        }
    }
}
