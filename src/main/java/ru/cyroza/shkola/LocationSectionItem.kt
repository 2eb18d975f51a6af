/*
 * Renders one lazy-list section for location-based presence. It shows and requests foreground
 * location permission, and on Android 10 and later also background location. It also shows the
 * last stored presence check and offers a button that saves the current place as the school.
 * Permission state is read from the Context on every recomposition, and saving runs in the
 * supplied coroutine scope along with the shared tick state.
 */
package ru.cyroza.shkola

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "В школе я или вышел" section of the More tab: location permissions, the last
 * presence check and a button that remembers the current place as the school.
 */
class LocationSectionItem(
  private val ctx: Context,
  private val locLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val bgLauncher: ManagedActivityResultLauncher<String, Boolean>,
  private val scope: CoroutineScope,
  private val tick: MutableIntState
) {
  @Composable
  fun LazyItemScope.Content() {
    Section("В школе я или вышел") {
      Text("По местоположению телефона. Без него виджет считает по расписанию.", color = Soft, fontSize = 13.sp)
      val ok = Presence.allowed(ctx)
      // The lambda is remembered per launcher, so recompositions reuse it. Fine and coarse
      // location are requested together in a single launch.
      val onLoc = remember(locLauncher) {
        {
          locLauncher.launch(
            arrayOf(
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION
            )
          )
        }
      }
      Row2("Доступ к местоположению", ok, onLoc)
      // ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so this row is not shown on older
      // versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val bg = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
          PackageManager.PERMISSION_GRANTED
        val onBg = remember(ctx, bgLauncher) {
          {
            // Background location is requested only once foreground access is granted; otherwise a
            // toast asks for the first row.
            if (Presence.allowed(ctx)) bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else Toast.makeText(ctx, "Сначала разреши местоположение строкой выше", Toast.LENGTH_SHORT).show()
          }
        }
        Row2("…и в фоне («разрешать всегда»)", bg, onBg)
      }
      val p = Prefs.presence(ctx)
      // A checkedAt of zero or less hides the status line entirely.
      if (p.checkedAt > 0L) {
        val line = (if (p.inside) "Сейчас: в школе" else "Сейчас: не в школе") +
          " · проверено в " + Status.clock(p.checkedAt)
        Text(line, color = Soft, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
      }
      Row(Modifier.padding(top = 8.dp)) {
        // The coroutine launch keeps the save out of the click handler, and the lambda is reused
        // while scope and ctx stay the same.
        val onSave = remember<() -> Unit>(scope, ctx) {
          { scope.launch { rememberSchoolPlace(ctx, tick) } }
        }
        SoftButton("Я в школе — запомнить место", onSave)
      }
    }
  }
}
