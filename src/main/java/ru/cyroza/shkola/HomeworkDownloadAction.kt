/*
 * Starts a homework file download when invoked: it records the file's url in busyState, then
 * launches downloadHomeworkFile in the given scope, which receives the same state.
 */
package ru.cyroza.shkola

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HomeworkDownloadAction(
    private val f: FileRef,
    private val scope: CoroutineScope,
    private val busyState: MutableState<String?>,
    private val ctx: Context,
    private val store: Store,
) : (() -> Unit) {
    override fun invoke() {
        // Mark this file as busy before the download starts
        busyState.value = f.url
        scope.launch {
            downloadHomeworkFile(ctx, store, f, busyState)
        }
    }
}
