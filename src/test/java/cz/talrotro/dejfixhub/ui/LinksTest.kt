/*
 * Checks adding, editing and deleting links through the edit screen, opening a link in the in-app
 * WebView with login fill, and the URL and duplicate rules of UrlUtil and the repository. Fields
 * are found by label, and clicks go through the semantics OnClick action. The WebView is found by
 * walking the activity's view tree. Robolectric's WebView shadow records the last loaded URL and
 * the last evaluated script, and the checks read those instead of a real page.
 */
package cz.talrotro.dejfixhub.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.talrotro.dejfixhub.AppTest
import cz.talrotro.dejfixhub.MainActivity
import cz.talrotro.dejfixhub.data.LinkRepository.DuplicateLinkException
import cz.talrotro.dejfixhub.security.SecureStore
import cz.talrotro.dejfixhub.util.UrlUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LinksTest : AppTest() {
    /**
     * Finds the editable field whose label or value equals the given text and replaces its whole
     * text.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /**
     * Invokes the node's OnClick action directly instead of sending a touch.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun openWebView(scenario: ActivityScenario<MainActivity>, title: String): WebView {
        waitFor(title)
        click(title)
        // Searches depth first for the first WebView anywhere under the given view.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var web: WebView? = null
        // The tree is searched again on each poll, and the wait ends only once the WebView found
        // has loaded a URL.
        compose.waitUntil(5_000) { scenario.onActivity { web = find(it.window.decorView) }; web?.let { shadowOf(it).lastLoadedUrl } != null }
        return web!!
    }

    @Test
    fun addStoresLinkWithEncryptedPasswordAndRejectsInvalidOrDuplicateUrl() {
        launch()
        compose.onNodeWithContentDescription("Přidat").performClick()
        compose.onNodeWithText("Nový odkaz").assertIsDisplayed()
        type("Název", "Pošta")
        type("Odkaz", " mail.example.com ")
        type("Složka (volitelné)", "Práce")
        type("Uživatelské jméno", "jan")
        type("Heslo", "tajne")
        click("Uložit")
        waitFor("Talrotro Hub")
        waitFor("https://mail.example.com")
        val link = stored().single()
        assertEquals(listOf("Pošta", "Práce", "jan", "mail.example.com"), listOf(link.title, link.folder, link.username, link.domain))
        // The password is read back from SecureStore under the link id.
        assertEquals("tajne", SecureStore.get().getPassword(link.id))

        compose.onNodeWithContentDescription("Přidat").performClick()
        type("Odkaz", "ftp://mail.example.com")
        click("Uložit")
        waitFor("Neplatná URL. Zkus třeba https://example.com")
        // The same URL with no folder clashes with the saved link in Práce, and the message names
        // that folder.
        type("Odkaz", "mail.example.com")
        click("Uložit")
        waitFor("Tento odkaz už je uložený v jiné složce: ve složce „Práce“.")
        // Neither refused try stored anything.
        assertEquals(1, stored().size)
    }

    @Test
    fun editShowsStoredValuesSavesChangesAndBackKeepsThem() {
        save("Pošta", "mail.example.com", "Práce", "jan", "tajne")
        launch()
        waitFor("Pošta")
        compose.onNodeWithContentDescription("Upravit").performClick()
        compose.onNodeWithText("Upravit odkaz").assertIsDisplayed()
        // The stored password appears on the edit screen once it has loaded.
        waitFor("tajne")
        listOf("Pošta", "https://mail.example.com", "Práce", "jan").forEach {
            compose.onNode(hasSetTextAction() and hasText(it)).assertExists()
        }
        type("Název", "Nová pošta")
        click("Uložit")
        waitFor("Talrotro Hub")
        waitFor("Nová pošta")
        compose.onNodeWithContentDescription("Upravit").performClick()
        waitFor("tajne")
        type("Název", "Zahozeno")
        // Going back drops the unsaved title.
        click("Zpět")
        waitFor("Talrotro Hub")
        assertEquals("Nová pošta", stored().single().title)
    }

    @Test
    fun deleteRemovesLinkAndItsPassword() {
        save("Pošta", "mail.example.com", username = "jan", password = "tajne")
        val id = stored().single().id
        launch()
        waitFor("Pošta")
        compose.onNodeWithContentDescription("Upravit").performClick()
        // Smazat odkaz is followed by the Smazat button that confirms the delete.
        click("Smazat odkaz")
        click("Smazat")
        waitFor("Talrotro Hub")
        assertEquals(emptyList<Any>(), stored())
        // Deleting the link also removes its password from SecureStore.
        assertNull(SecureStore.get().getPassword(id))
    }

    @Test
    fun openLoadsUrlRemembersItAndOffersBrowserAndEdit() {
        save("Pošta", "mail.example.com")
        val scenario = launch()
        val web = openWebView(scenario, "Pošta")
        assertEquals("https://mail.example.com", shadowOf(web).lastLoadedUrl)
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Opening a link records its id in ui_prefs; -1 is only the default the check gets when
        // the key is missing.
        assertEquals(stored().single().id, app.getSharedPreferences("ui_prefs", 0).getLong("last_open_link_id", -1))

        compose.onNodeWithContentDescription("Otevřít v prohlížeči").performClick()
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://mail.example.com"), browser.action to browser.data)
        compose.onNodeWithContentDescription("Upravit").performClick()
        compose.onNodeWithText("Upravit odkaz").assertIsDisplayed()

        // A WebViewScreen for an id with no stored link shows the not-found text.
        scenario.onActivity { it.setContent { WebViewScreen(repo, 999L, onBack = {}, onEdit = {}) } }
        waitFor("Odkaz nenalezen.")
    }

    @Test
    fun fillsLoginOnKeyActionAndOnPageLoadOfSavedOriginOnly() {
        // The quote in the password checks that it is escaped inside the fill script.
        save("Pošta", "mail.example.com", username = "jan", password = "taj\"ne")
        val web = openWebView(launch(), "Pošta")
        // True when the last script the WebView ran holds the username and the escaped password as
        // quoted strings.
        val filled = { shadowOf(web).lastEvaluatedJavascript.orEmpty().let { "\"jan\"" in it && "\"taj\\\"ne\"" in it } }
        shadowOf(web).webViewClient.onPageFinished(web, "https://other.example/")
        assertTrue(!filled())
        // The fill after a page load waits a moment for the page's scripts.
        shadowOf(web).webViewClient.onPageFinished(web, "https://mail.example.com/login")
        compose.waitUntil(3_000, filled)
        // Running an empty script clears the recorded one, so the next check sees only what the
        // Autofill key ran.
        web.evaluateJavascript("", null)
        compose.onNodeWithContentDescription("Autofill").performClick()
        assertTrue(filled())
        // After the page moved to another site the key fills nothing.
        web.loadUrl("https://other.example/")
        web.evaluateJavascript("", null)
        compose.onNodeWithContentDescription("Autofill").performClick()
        assertTrue(!filled())
    }

    @Test
    fun normalizeUrlAndDomainRules() {
        assertEquals("https://example.com/a", UrlUtil.normalizeUrl("  example.com/a "))
        assertEquals("http://example.com", UrlUtil.normalizeUrl("http://example.com"))
        // Each input that must be rejected is also passed as the assertion message, which names
        // the one that failed.
        listOf("", "  ", "ftp://example.com", "https://", "exa mple.com").forEach { assertNull(it, UrlUtil.normalizeUrl(it)) }
        assertEquals("example.com", UrlUtil.domain("https://WWW.Example.com/x"))
        assertNull(UrlUtil.domain("not a url"))
    }

    @Test
    fun duplicateUrlFailsInSameOrOtherFolderButNotForTheEditedLink() = runBlocking {
        save("A", "example.com", folder = "Práce")
        save("B", "example.org")
        // Id -1 saves a new link, and the helper returns the Result's exception or null.
        suspend fun fails(folder: String, url: String) =
            repo.saveFromEdit(-1L, "X", url, folder, null, null).exceptionOrNull()
        // The folder is trimmed, so " Práce " meets A in Práce.
        assertTrue(fails(" Práce ", "https://example.com") is DuplicateLinkException.FolderAndUrl)
        // An empty folder meets A's URL in another folder, which is a global clash.
        assertTrue(fails("", "https://example.com") is DuplicateLinkException.GlobalUrl)
        // A blank folder counts as none, the same as B's, so this clashes within the folder.
        assertTrue(fails("  ", "https://example.org") is DuplicateLinkException.FolderAndUrl)
        val a = stored().first()
        // Saving under the link's own id with its own URL is no duplicate.
        assertTrue(repo.saveFromEdit(a.id, "A2", a.url, "Práce", null, null).isSuccess)
        assertEquals(listOf("A2", "B"), stored().map { it.title })
    }

    @Test
    fun editWithoutPasswordClearsTheStoredOne() = runBlocking {
        save("A", "example.com", username = "jan", password = "tajne")
        val id = stored().single().id
        // A blank password given to upsert clears the stored one.
        assertTrue(repo.upsert(id, "A", "example.com", null, "jan", " "))
        assertNull(repo.getPassword(id))
    }
}
