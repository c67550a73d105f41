/*
 * Drives the app under Robolectric to check database export, import and folder sync end to end,
 * along with the PasswordCrypto and importJson rules beneath them. Links are seeded through the
 * base class, the activity is launched, and menu items and Compose nodes are then worked. pick
 * plays the system document picker: it answers the activity's pending request with a content URI
 * whose stream Robolectric's resolver serves. Sync runs through JSON files in the app's external
 * "sync" folder, each named after a device model.
 */
package cz.talrotro.dejfixhub.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.talrotro.dejfixhub.AppTest
import cz.talrotro.dejfixhub.MainActivity
import cz.talrotro.dejfixhub.data.LinkRepository.ImportResult
import cz.talrotro.dejfixhub.util.PasswordCrypto
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(AndroidJUnit4::class)
class ExportImportSyncTest : AppTest() {
    /** Answers the document picker that the app started: the picked document's name and what was written to it. */
    private fun pick(scenario: ActivityScenario<MainActivity>, content: String? = null): Pair<String, ByteArrayOutputStream> {
        val written = ByteArrayOutputStream()
        var name = ""
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // The suggested file name, or empty when the intent carries no such extra.
            name = request.intent.getStringExtra(Intent.EXTRA_TITLE).orEmpty()
            // nanoTime keeps each URI distinct, so a second pick in one test never meets a stream
            // registered by the first.
            val uri = Uri.parse("content://documents/${System.nanoTime()}")
            val resolver = shadowOf(activity.contentResolver)
            // No content means the app writes, and its output lands in written; otherwise the app
            // reads content.
            if (content == null) resolver.registerOutputStream(uri, written) else resolver.registerInputStream(uri, content.byteInputStream())
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        return name to written
    }

    @Test
    fun exportWritesPlainJsonOrEncryptedDhubWithPassword() {
        save("A", "a.example")
        save("B", "b.example", "F", "jan", "tajne")
        val scenario = launch()
        waitFor("B")
        fun export(password: String): Pair<String, String> {
            menu("Export databáze")
            compose.onNode(hasSetTextAction()).performTextReplacement(password)
            compose.onNodeWithText("Exportovat").performClick()
            // Counted before picking, so the wait below ends on this export's toast and not on one
            // left by the previous call.
            val toasts = ShadowToast.shownToastCount()
            val (name, written) = pick(scenario)
            // The toast is posted to the main looper, which the wait has to run.
            compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() > toasts }
            return name to written.toString("UTF-8")
        }
        val (plainName, plain) = export("")
        assertEquals("Export hotový.", ShadowToast.getTextOfLatestToast())
        val links = JSONObject(plain).getJSONArray("links")
        assertEquals("talrotro-hub.json" to 2, plainName to links.length())
        assertEquals(listOf("https://b.example", "F", "jan", "tajne"),
            listOf("url", "folder", "username", "password").map { links.getJSONObject(1).getString(it) })
        // With a password the file becomes .dhub and is no longer JSON, and it decrypts to exactly
        // the plain export, so both forms carry the same data.
        val (dhubName, dhub) = export("heslo")
        assertEquals("talrotro-hub.dhub", dhubName)
        assertThrows(JSONException::class.java) { JSONObject(dhub) }
        assertEquals(plain, PasswordCrypto.tryDecryptOrPlain(dhub, "heslo"))
    }

    @Test
    fun importOpensEncryptedExportWithItsPasswordAndReportsAWrongOne() {
        val dhub = PasswordCrypto.encrypt("""{"links":[{"url":"a.example","title":"A","folder":"F","username":"jan","password":"tajne"}]}""", "heslo")
        val scenario = launch()
        menu("Importovat databázi")
        compose.onNodeWithText("Import").assertIsDisplayed()
        // The wrong password goes first, and the file is picked again for the second try.
        for (password in listOf("jine", "heslo")) {
            compose.onNodeWithText("Otevřít soubor").performClick()
            pick(scenario, dhub)
            waitFor("Heslo k exportu")
            compose.onNode(hasSetTextAction()).performTextReplacement(password)
            compose.onNodeWithText("Importovat").performClick()
            waitFor(if (password == "jine") "Import se nepovedl: Špatné heslo nebo poškozený soubor." else "Import hotový.")
        }
        // single shows that the wrong password stored nothing and the right one stored the link
        // once, with its password read back through repo.
        val a = stored().single()
        assertEquals(listOf("A", "F", "jan", "tajne"), listOf(a.title, a.folder, a.username, runBlocking { repo.getPassword(a.id) }))
    }

    @Test
    fun syncAddsTheOtherDevicesMissingLinksAndLeavesThisDevicesExport() {
        save("X", "x.example", "F", "jan", "tajne")
        save("Y", "y.example")
        // X and Y are taken as the other device's export; X is then deleted here and Z added, so
        // this device holds Y and Z.
        val otherDevice = runBlocking { repo.exportJson() }
        runBlocking { repo.delete(stored().first().id) }
        save("Z", "z.example")
        val dir = ApplicationProvider.getApplicationContext<android.app.Application>().getExternalFilesDir("sync")!!
        // The other device's export lies under its own model name, while this device's file is
        // named after Build.MODEL.
        File(dir, "Pixel 7.json").writeText(otherDevice)
        val own = File(dir, "${Build.MODEL}.json")
        launch()
        waitFor("Z")
        // Syncing twice checks that a repeated merge adds X only once, after Z, and leaves Y,
        // which both sides hold, single.
        repeat(2) {
            // Deleting the device's own file first lets the wait see the fresh export, which must
            // already include the merged X.
            own.delete()
            menu("Synchronizovat s..")
            compose.waitUntil(5_000) { "x.example" in own.takeIf { it.isFile }?.readText().orEmpty() }
            assertEquals(listOf("Y", "Z", "X"), titles())
        }
        val x = stored().last()
        // The merged X keeps its folder, username and password from the other export.
        assertEquals(listOf("F", "jan", "tajne"), listOf(x.folder, x.username, runBlocking { repo.getPassword(x.id) }))
    }

    @Test
    fun passwordCryptoRoundTripsAndRefusesAWrongOrMissingPassword() {
        val sealed = PasswordCrypto.encrypt("žluťoučký kůň", "heslo")
        assertTrue(PasswordCrypto.looksEncrypted(sealed) && "kůň" !in sealed)
        assertEquals("žluťoučký kůň", PasswordCrypto.tryDecryptOrPlain(sealed, "heslo"))
        // Input that is not encrypted comes back unchanged, even with no password.
        assertEquals("[]", PasswordCrypto.tryDecryptOrPlain("[]", null))
        for (password in listOf("jine", null)) {
            assertThrows(IllegalArgumentException::class.java) { PasswordCrypto.tryDecryptOrPlain(sealed, password) }
        }
    }

    @Test
    fun importJsonReadsEachInputFormAndCountsSkipped() = runBlocking {
        val r = repo
        // The ftp url is refused and counted in the second field, and the password given in the
        // import is stored for A.
        assertEquals(ImportResult(1, 1, null), r.importJson("""{"links":[{"url":"a.example","title":"A","folder":"F","password":"tajne"},{"url":"ftp://x"}]}"""))
        // An items array is read like links, and a null title falls back to the host without
        // scheme, as the title list below shows.
        assertEquals(ImportResult(1, 0, null), r.importJson("""{"items":[{"url":"b.example","title":null}]}"""))
        // A top-level array takes objects and bare strings; the number 5 is in neither count.
        assertEquals(ImportResult(2, 0, null), r.importJson("""[{"url":"c.example"}, "d.example", 5]"""))
        // Plain text is read line by line: lines are trimmed, blank ones are ignored, and a line
        // that is no url is counted in the second field.
        assertEquals(ImportResult(2, 1, null), r.importJson(" e.example\n\nnot a url\nf.example "))
        assertEquals(ImportResult(0, 0, "Prázdný vstup"), r.importJson("  "))
        assertEquals(listOf("A", "b.example", "c.example", "d.example", "e.example", "f.example"), titles())
        val a = stored().first()
        assertEquals("F" to "tajne", a.folder to r.getPassword(a.id))
    }
}
