/*
 * Renders one screen at a time from a single remembered Screen value. Every callback handed to a
 * screen only replaces that value, so navigation is a plain state change and recomposition swaps
 * the screen. One LinkRepository is built once and shared by all screens. On first composition,
 * text shared into the activity with ACTION_SEND goes either to the new-link editor or to import.
 * System Back returns to Home from any other screen.
 */
package cz.talrotro.dejfixhub

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import cz.talrotro.dejfixhub.data.AppDatabase
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.security.SecureStore
import cz.talrotro.dejfixhub.ui.EditLinkScreen
import cz.talrotro.dejfixhub.ui.HomeScreen
import cz.talrotro.dejfixhub.ui.ImportScreen
import cz.talrotro.dejfixhub.ui.WebViewScreen

/**
 * Navigation targets. When a link is being added, Edit carries -1L as linkId (see onAdd) together
 * with the text to prefill. Import carries the shared text or null.
 */
private sealed interface Screen {
    data object Home : Screen
    data class Edit(val linkId: Long, val prefillUrl: String) : Screen
    data class Web(val linkId: Long) : Screen
    data class Import(val sharedText: String?) : Screen
}

/**
 * Kořen aplikace: jedno repository, jedna obrazovka naráz; systémové Zpět vede domů.
 */
@Composable
fun Talrotro() {
    // remember keeps one repository across recompositions. AppDatabase.get and SecureStore.get
    // read the app context stored at startup, so this must run after that has happened.
    val repo = remember { LinkRepository(AppDatabase.get().linkDao(), SecureStore.get()) }
    // Null when the context is not an Activity, and then the shared-text check below does nothing.
    val intent = (LocalContext.current as? Activity)?.intent
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    val home = { screen = Screen.Home }
    val onAdd = { prefill: String? -> screen = Screen.Edit(-1L, prefill ?: "") }
    val onImport = { text: String? -> screen = Screen.Import(text) }

    // Text sdílený z jiné aplikace: jeden řádek je nový odkaz, víc řádků import.
    LaunchedEffect(Unit) {
        // Only ACTION_SEND intents count, and the text is trimmed first, so " example.org/a \n"
        // becomes the single line "example.org/a".
        val shared = intent?.takeIf { it.action == Intent.ACTION_SEND }?.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        if (!shared.isNullOrEmpty()) {
            if (shared.lines().size == 1) onAdd(shared) else onImport(shared)
        }
    }
    // Disabled on Home, so Back there falls through to the system and leaves the activity. On
    // every other screen it calls home.
    BackHandler(enabled = screen != Screen.Home, onBack = home)

    MaterialTheme {
        when (val s = screen) {
            Screen.Home -> HomeScreen(
                repo,
                onOpen = { screen = Screen.Web(it) },
                onEdit = { screen = Screen.Edit(it, "") },
                onAdd = onAdd,
                onImport = onImport
            )
            is Screen.Edit -> EditLinkScreen(repo, s.linkId, s.prefillUrl, onDone = home)
            is Screen.Web -> WebViewScreen(repo, s.linkId, onBack = home, onEdit = { screen = Screen.Edit(s.linkId, "") })
            is Screen.Import -> ImportScreen(repo, s.sharedText, onDone = home)
        }
    }
}
