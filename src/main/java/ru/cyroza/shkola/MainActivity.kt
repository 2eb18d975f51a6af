/*
 * Draws the app's main screen with Compose inside one activity, split into four tabs. The activity
 * keeps the selected tab in a state object. onCreate and onNewIntent set it from the "tab" extra,
 * and Screen reads it, so a notification can bring a running screen to a given tab. Screen loads
 * Store again when a permission result bumps its counter, when the tab changes or when the login
 * view opens or closes. It then lays out the day summary, upcoming homework with downloadable
 * files, marks, or settings with the diary login. LoginView swaps the tab content for a WebView of
 * the site, and on success it closes and starts a sync. Section, Row2 and SoftButton give the
 * shared card, toggle row and button look.
 */
package ru.cyroza.shkola

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import java.time.LocalDate
import kotlinx.coroutines.launch

// Палитра главного экрана — та же, что у виджета.
val Ink = Color(0xFFF1F2FA)
val Soft = Color(0xFF9AA3C7)
private val Violet = Color(0xFFB49BFF)
private val Bg = Color(0xFF151829)
private val Card = Color(0xFF1F2340)
private val Warn = Color(0xFFF5B754)

/**
 * Each index here is the value used by the "tab" extra and by MainActivity.tab. 0 is the day view
 * and 3 holds the login entry and the settings.
 */
private val TABS = listOf("Сегодня", "Задания", "Оценки", "Ещё")

/** Главный экран: четыре вкладки; уведомления открывают его на нужной (extra "tab"). */
class MainActivity : ComponentActivity() {
    // Lives in the activity rather than in composition so that onNewIntent can change the tab of a
    // screen that is already shown. Screen recomposes because it reads this state.
    private val tab = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch intent without the extra opens tab 0.
        tab.intValue = intent.getIntExtra("tab", 0)
        setContent { Screen(tab) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent)
        // Defaults to the current tab, so an intent without "tab" leaves the user where they were
        // instead of jumping to 0.
        tab.intValue = intent.getIntExtra("tab", tab.intValue)
    }
}

@Composable
private fun Screen(tab: MutableIntState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Counter whose only job is to serve as a key for the Store reload below.
    val tick = remember { mutableIntStateOf(0) }
    // Result handler shared by all three permission launchers. It ignores the result and just
    // bumps tick, so the screen re-reads Store and redraws any permission-dependent state.
    val bump: (Any) -> Unit = { tick.intValue++ }
    val locLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), bump)
    val bgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), bump)
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), bump)
    // URL of the attachment being downloaded, or null. A button whose file URL matches shows a
    // downloading label.
    val busy = remember { mutableStateOf<String?>(null) }
    val login = remember { mutableStateOf(false) }
    // Store.load runs again only when one of these keys changes, for example after a permission
    // answer, a tab switch or closing login. Data a sync saves in between appears at the next such
    // change, not live.
    val store = remember(tick.intValue, tab.intValue, login.value) { Store.load(ctx) }

    Column(Modifier.fillMaxSize().background(Bg)) {
        TabRow(selectedTabIndex = tab.intValue, containerColor = Card, contentColor = Violet) {
            TABS.forEachIndexed { i, name ->
                Tab(selected = tab.intValue == i, onClick = { tab.intValue = i; login.value = false },
                    text = { Text(name, color = if (tab.intValue == i) Violet else Soft) })
            }
        }
        // The early return leaves the tab row visible above the WebView, and tapping any tab also
        // clears login.
        if (login.value) {
            // Closing login changes a remember key, so Store reloads, and Sync.now starts an
            // immediate sync.
            LoginView(store.sid) { login.value = false; Sync.now(ctx) }
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
            when (tab.intValue) {
                0 -> item { DayTab(ctx, store) }
                1 -> {
                    val today = LocalDate.now()
                    // Keeps plans dated today or later. An item counts as homework if it has a
                    // non-blank task or at least one file: task null with one file stays, while
                    // task "  " with no files is dropped.
                    val list = store.plans.values.filter { it.date >= today }.flatMap { d ->
                        d.items.filter { !it.task.isNullOrBlank() || it.files.isNotEmpty() }.map { d.date to it }
                    }
                    if (list.isEmpty()) item { Text("Заданий нет", color = Soft) }
                    // Each key is built from date, start minute and subject, and LazyColumn needs
                    // every key to be unique among its items.
                    items(list.size, HomeworkItemsKeyAt({ (it as Pair<*, *>).let { (d, l) -> "$d ${(l as Item).startMin} ${l.subject}" } }, list),
                        HomeworkItemsContentTypeAt(HomeworkItemsDefaultKey.INSTANCE, list)) { i ->
                        val (d, l) = list[i]
                        // The header joins the Russian-formatted date and the subject.
                        Section("${Notify.ruDate(d.toString())} · ${l.subject}") {
                            l.task?.let { Text(it, color = Ink, fontSize = 14.sp) }
                            // One button per attached file. Its label turns into the downloading
                            // text while busy holds this file's URL.
                            for (f in l.files) SoftButton(if (busy.value == f.url) "Скачиваю… ${f.name}" else f.name,
                                HomeworkDownloadAction(f, scope, busy, ctx, store))
                        }
                    }
                }
                2 -> {
                    // The empty message comes before the items call, which adds nothing when there
                    // are no marks.
                    if (store.marks.isEmpty()) item { Text("Оценок пока нет", color = Soft) }
                    // Rows follow MarkDateComparator order. MainActivityTest expects the earliest
                    // date at the top.
                    val marks = store.marks.sortedWith(MarkDateComparator())
                    items(marks.size) { i ->
                        val m = marks[i]
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(m.subject, color = Ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Text(m.value, color = Violet, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            // Weight is shown only when it is not exactly 1.0. Weight 2.0 gives "
                            // ×2", and two spaces plus the date follow.
                            Text((if (m.weight != 1.0) " ×" + Notify.fmt(m.weight) else "") + "  " + Notify.ruDate(m.date),
                                color = Soft, fontSize = 12.sp)
                        }
                    }
                }
                else -> {
                    // Opens LoginView in place of the list; no other way into login is shown here.
                    item { Section("Дневник") {
                        Text("Если расписание перестало обновляться — войди заново.", color = Soft, fontSize = 13.sp)
                        SoftButton("Войти") { login.value = true }
                    } }
                    item { with(MoreTabNotificationItem(ctx, notifLauncher, tick)) { invoke() } }
                    item { with(LocationSectionItem(ctx, locLauncher, bgLauncher, scope, tick)) { Content() } }
                }
            }
        }
    }
}

@Composable
private fun DayTab(ctx: Context, store: Store) {
    // Status.compute derives every text and flag here, and DayTab only lays them out.
    val v = Status.compute(ctx, store)
    Text("${v.dow}, ${v.date}", color = Violet, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    Text(v.pill, color = if (v.pillKind == "warn") Warn else Ink, fontSize = 13.sp)
    Section(v.heroLabel ?: "ВПЕРЕДИ УРОКОВ НЕТ") {
        val h = v.hero
        // With no lesson to show, an empty plans map means nothing was ever synced, so the text
        // points to the login on the «Ещё» tab.
        Text(h?.subject ?: if (store.plans.isEmpty()) "Открой «Ещё» и войди в дневник" else "Отдыхай",
            color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // listOfNotNull drops a missing room or teacher, so only the time range may remain.
        if (h != null) Text(listOfNotNull("${h.startText}–${h.endText}", h.room, h.teacher).joinToString(" · "), color = Soft)
        v.nextLine?.let { Text(it, color = Soft, fontSize = 13.sp) }
    }
    v.listDay?.let { day ->
        Section(v.listLabel ?: "УРОКИ") {
            // Shows just the number part of splitRoom, so "каб.  214" prints "214". The lesson
            // equal to v.current is highlighted.
            for (l in day.lessons) Text("${l.num}  ${l.startText}  ${l.subject}  ${Merge.splitRoom(l.room).first}",
                color = if (l == v.current) Violet else Ink, fontSize = 14.sp)
        }
    }
    // The section appears only when Status produced something to bring.
    v.bringText?.let { Section(v.bringTitle ?: "ВЗЯТЬ В ШКОЛУ") { Text(it, color = Ink, fontSize = 14.sp) } }
    Text(v.footer, color = if (v.footerWarn) Warn else Soft, fontSize = 12.sp)
}

/** Вход: сайт дневника в WebView; как только видна страница дневника — вход удался. */
@Composable
private fun LoginView(sid: String, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // onRelease destroys the WebView when the view leaves composition.
    AndroidView(modifier = Modifier.fillMaxSize(), onRelease = { it.destroy() }, factory = { c ->
        WebLoader.make(c).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // onPageFinished fires for each loaded page. inspect runs in the composition's
                    // coroutine scope, and only a page whose kind is diary, schedule or grades
                    // counts as signed in. The login form or a null result keeps the view open.
                    scope.launch {
                        if (WebLoader.inspect(view)?.optString("kind") in setOf("diary", "schedule", "grades")) onDone()
                    }
                }
            }
            // Opens the journal page for the stored sid; the site shows its login form there when
            // there is no session.
            loadUrl(WebLoader.SITE + "/journal-app/" + sid)
        }
    })
}

/** Скачивает вложение через сессию сайта и открывает его; без файла — короткое сообщение. */
suspend fun downloadHomeworkFile(ctx: Context, store: Store, f: FileRef, busyState: MutableState<String?>) {
    // A null result is treated as a failed download.
    val file = WebLoader.download(ctx, store.sid, f.url, f.name)
    // Cleared before either outcome so that the button label returns to the file name.
    busyState.value = null
    if (file == null) {
        Toast.makeText(ctx, "Не удалось скачать «${f.name}»", Toast.LENGTH_SHORT).show()
        return
    }
    // The authority is the package name plus ".files" and has to match the FileProvider authority
    // the app declares.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
    // The read grant lets the chosen viewer read the content URI.
    ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The outer vertical padding spaces the cards apart. The background is drawn next, and the
    // inner 12dp padding sits inside the card.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(Card, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Text(title, color = Violet, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
fun Row2(label: String, on: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, and the label takes the width the state text leaves.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp)) {
        Text(label, color = Ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (on) "вкл" else "выкл", color = if (on) Violet else Soft, fontSize = 14.sp)
    }
}

@Composable
fun SoftButton(text: String, onClick: () -> Unit) {
    // Background and clickable come before the inner padding, so the coloured area and the tap
    // target both include the padding.
    Text(text, color = Ink, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp)
        .background(Color(0xFF2B3050), RoundedCornerShape(10.dp)).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp))
}
