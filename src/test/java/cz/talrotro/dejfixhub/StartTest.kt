/*
 * Checks that stored links show at start and that shared text opens the editor or import depending
 * on its line count.
 */
package cz.talrotro.dejfixhub

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {
    @Test
    fun startShowsStoredLinks() {
        save("Příklad", "example.com")
        launch()
        compose.onNodeWithText("Talrotro Hub").assertIsDisplayed()
        waitFor("https://example.com")
        compose.onNodeWithText("Příklad").assertIsDisplayed()
    }

    @Test
    fun sharedTextOpensNewLinkWhenOneLineElseImport() {
        fun share(text: String) = mainIntent().setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // The leading spaces and trailing newline are trimmed, leaving one line that prefills the
        // new-link editor.
        launch(share(" example.org/a \n")).use {
            compose.onNodeWithText("Nový odkaz").assertIsDisplayed()
            compose.onNodeWithText("example.org/a").assertIsDisplayed()
        }
        launch(share("https://a.example\nhttps://b.example")).use {
            compose.onNodeWithText("Import").assertIsDisplayed()
            waitFor("Import hotový.")
            // Both lines were imported, in their original order.
            assertEquals(listOf("https://a.example", "https://b.example"), stored().map { it.url })
        }
    }
}
