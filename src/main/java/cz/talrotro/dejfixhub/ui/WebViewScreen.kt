/*
 * Shows one saved link in an embedded WebView and can fill the page's login form with that link's
 * stored username and password. The link and its password are loaded from the repository into
 * Compose state, and that state drives which URL the WebView loads. When a page finishes loading
 * on the saved origin, the WebViewClient fills the form twice after short delays. The key button
 * fills it on demand. Every fill first passes matchesSavedOrigin and then runs injectFill, which
 * executes a JavaScript snippet in the page.
 */
package cz.talrotro.dejfixhub.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import cz.talrotro.dejfixhub.data.LinkRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebViewScreen(
    repo: LinkRepository,
    linkId: Long,
    onBack: () -> Unit,
    onEdit: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // The WebViewClient overwrites this with the page title when each page finishes loading.
    var title by remember { mutableStateOf("Načítám…") }
    var hasCreds by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf<String?>(null) }
    var password by remember { mutableStateOf<String?>(null) }
    var url by remember { mutableStateOf<String?>(null) }

    // The instance is remembered, so recompositions reuse one WebView. The DisposableEffect below
    // destroys it, and it must not be touched after that.
    val webView = remember {
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setSupportZoom(true)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.textZoom = 100
            settings.mediaPlaybackRequiresUserGesture = false
            settings.userAgentString = settings.userAgentString + " TalrotroHub/1.0"
            webChromeClient = WebChromeClient()
        }
    }

    // This reruns whenever linkId changes. If the link is missing, every field is cleared, so url
    // becomes null and the screen shows the not-found text.
    LaunchedEffect(linkId) {
        val link = repo.get(linkId)
        if (link == null) {
            url = null; hasCreds = false; username = null; password = null
            return@LaunchedEffect
        }
        url = link.url
        hasCreds = link.hasCredentials
        username = link.username
        // The password comes from a separate repository call instead of from the link object.
        password = repo.getPassword(link.id)
    }

    DisposableEffect(Unit) {
        // The client is set once, but it reads the delegated state at call time. It therefore sees
        // the credentials even if they arrive after the WebView was created.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, finishedUrl: String?) {
                super.onPageFinished(view, finishedUrl)
                title = view?.title?.ifBlank { "Talrotro Hub" } ?: "Talrotro Hub"

                // Both the finished URL and the saved URL must share an origin before any
                // automatic fill is scheduled.
                if (hasCreds && matchesSavedOrigin(finishedUrl, url)) {
                    // malé doladění: dvakrát s prodlevou
                    scope.launch {
                        // The origin is checked again before each attempt because the page may
                        // navigate during the delay. The coroutine runs in the composition scope,
                        // so it is cancelled when the screen leaves.
                        delay(350)
                        if (matchesSavedOrigin(webView.url, url)) injectFill(webView, username, password)
                        delay(550)
                        if (matchesSavedOrigin(webView.url, url)) injectFill(webView, username, password)
                    }
                }
            }
        }
        // This runs when the screen leaves composition and releases the WebView's native
        // resources.
        onDispose { webView.destroy() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = {
                        if (webView.canGoBack()) webView.goBack() else onBack()
                    }) { Icon(Icons.Default.ArrowBack, contentDescription = "Zpět") }
                },
                actions = {
                    if (hasCreds) {
                        // A manual fill uses the same origin guard, applied to whatever page is
                        // currently shown.
                        IconButton(onClick = { if (matchesSavedOrigin(webView.url, url)) injectFill(webView, username, password) }) {
                            Icon(Icons.Default.Key, contentDescription = "Autofill")
                        }
                    }
                    IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Upravit") }
                    IconButton(onClick = {
                        val target = webView.url ?: url ?: return@IconButton
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
                    }) { Icon(Icons.Default.OpenInBrowser, contentDescription = "Otevřít v prohlížeči") }
                }
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing
    ) { padding ->
        val target = url
        // A null or blank URL shows a message instead of the WebView.
        if (target.isNullOrBlank()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Odkaz nenalezen.")
            }
        } else {
            // Načtení přes Compose state
            LaunchedEffect(target) {
                // Loading only when the WebView is not already on the target avoids reloading the
                // page, and losing in-page navigation, when this effect restarts.
                if (webView.url != target) webView.loadUrl(target)
            }

            // The factory hands over the remembered WebView, and update is empty because loading
            // is driven by the LaunchedEffect above.
            AndroidView(
                modifier = Modifier.fillMaxSize().padding(padding),
                factory = { webView },
                update = { }
            )
        }
    }
}

/**
 * Returns true when the host matches case-insensitively and the ports are equal. The scheme must
 * also match, or the current scheme must be https.
 */
private fun matchesSavedOrigin(current: String?, saved: String?): Boolean {
    if (current.isNullOrBlank() || saved.isNullOrBlank()) return false
    val c = Uri.parse(current)
    val s = Uri.parse(saved)
    val host = s.host ?: return false
    if (!host.equals(c.host, ignoreCase = true)) return false
    if (c.port != s.port) return false
    return c.scheme.equals(s.scheme, ignoreCase = true) || c.scheme.equals("https", ignoreCase = true)
}

private fun injectFill(webView: WebView, username: String?, password: String?) {
    // A blank username or blank password returns without running any script. Only the username is
    // trimmed.
    val u = username?.trim()?.ifBlank { null } ?: return
    val p = password?.ifBlank { null } ?: return

    // JSONObject.quote produces a quoted, escaped string literal, so quotes or backslashes in the
    // credentials stay inside the JavaScript string.
    val uQ = JSONObject.quote(u)
    val pQ = JSONObject.quote(p)

    // The script takes the first element matching each selector list, in order, and the i flag
    // makes the attribute matches case-insensitive. It dispatches input and change events so that
    // scripts listening on the fields see the new values. If no field matches, nothing changes.
    val js = """
        (function(){
          function pick(selectors){
            for (const s of selectors){
              const el = document.querySelector(s);
              if (el) return el;
            }
            return null;
          }
          const user = pick([
            'input[type=email]',
            'input[name*=user i]',
            'input[name*=login i]',
            'input[id*=user i]',
            'input[id*=login i]',
            'input[name*=email i]'
          ]);
          const pass = pick([
            'input[type=password]',
            'input[name*=pass i]',
            'input[id*=pass i]'
          ]);
          if(user){
            user.focus();
            user.value = $uQ;
            user.dispatchEvent(new Event('input', {bubbles:true}));
            user.dispatchEvent(new Event('change', {bubbles:true}));
          }
          if(pass){
            pass.focus();
            pass.value = $pQ;
            pass.dispatchEvent(new Event('input', {bubbles:true}));
            pass.dispatchEvent(new Event('change', {bubbles:true}));
          }
        })();
    """.trimIndent()

    // No callback is passed, so the script's result is ignored.
    webView.evaluateJavascript(js, null)
}
