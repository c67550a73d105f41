/*
 * Checks the home list: reordering by buttons, by drag and by repository calls, plus folder tabs
 * and swipes, folder management and the QR dialog. Each test seeds links through the base class
 * and launches the app. Each UI step is followed by a wait of up to five seconds on the visible
 * nodes or on the stored order.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import cz.talrotro.dejfixhub.AppTest
import cz.talrotro.dejfixhub.screenshot
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
class HomeScreenTest : AppTest() {
    /**
     * Waits until, of the five titles these tests use, exactly the ones passed are on screen; no
     * other text is checked.
     */
    private fun shown(vararg titles: String) = compose.waitUntil(5_000) {
        listOf("X", "Y", "Z", "W", "Q").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() == it in titles }
    }

    @Test
    fun moveUpAndDownReorderAndTheOrderStays() {
        listOf("X", "Y", "Z").forEach { save(it, "$it.example") }
        val scenario = launch()
        shown("X", "Y", "Z")
        // Index 0 is the first row, X, which moves below Y.
        compose.onAllNodesWithContentDescription("Posunout dolů")[0].performClick()
        compose.waitUntil(5_000) { titles() == listOf("Y", "X", "Z") }
        // From Y, X, Z, index 2 is Z, which moves above X.
        compose.onAllNodesWithContentDescription("Posunout nahoru")[2].performClick()
        compose.waitUntil(5_000) { titles() == listOf("Y", "Z", "X") }
        // After recreation the order must come from storage, and the rows must be drawn top to
        // bottom in that order.
        scenario.recreate()
        shown("X", "Y", "Z")
        val tops = listOf("Y", "Z", "X").map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun longPressDragOnFolderPageMovesLinkWhereItIsDropped() {
        // Folder F holds X, Z and W; Y lies between them in the full list but is hidden on F's
        // page.
        save("X", "x.example", "F")
        save("Y", "y.example")
        save("Z", "z.example", "F")
        save("W", "w.example", "F")
        launch()
        shown("X", "Y", "Z", "W")
        compose.onNodeWithText("F").performClick()
        shown("X", "Z", "W")
        compose.onNodeWithText("X").performTouchInput {
            val step = 16.dp.toPx()
            down(center)
            // Waiting 100 ms past the long-press timeout makes the press a long press before the
            // finger moves.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Eight 16 dp steps drag X 128 dp down, past Z and W, so X then follows W in the full
            // order while Y stays first.
            repeat(8) { moveBy(Offset(0f, step)) }
            up()
        }
        compose.waitUntil(5_000) { titles() == listOf("Y", "Z", "W", "X") }
    }

    @Test
    fun folderTabsAndSwipesShowOneFolderAndCancelShowsAll() {
        save("X", "x.example", "F")
        save("Y", "y.example")
        save("Q", "q.example", "G")
        launch()
        shown("X", "Y", "Q")
        compose.onNodeWithText("G").performClick()
        shown("Q")
        // Swiping right from G's page shows F's page, which holds only X.
        compose.onNodeWithText("Q").performTouchInput { swipeRight() }
        shown("X")
        menu("Zrušit filtr složky")
        shown("X", "Y", "Q")
    }

    @Test
    fun manageFoldersRenamesAndRemovesFolderKeepingItsLinks() {
        save("X", "x.example", "F")
        save("Y", "y.example")
        save("Z", "z.example", "F")
        launch()
        shown("X", "Y", "Z")
        menu("Spravovat složky")
        compose.onNode(hasSetTextAction() and hasText("F")).performTextReplacement("Práce")
        compose.onNodeWithContentDescription("Přejmenovat F").performClick()
        // In stored order X, Y, Z, both F links now carry the new name.
        compose.waitUntil(5_000) { stored().map { it.folder } == listOf("Práce", null, "Práce") }
        // The remove button is looked up under the new name, so the wait lets the list show that
        // name first.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Odebrat Práce").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Odebrat Práce").performClick()
        compose.waitUntil(5_000) { stored().all { it.folder == null } }
        compose.onNodeWithText("Zavřít").performClick()
        shown("X", "Y", "Z")
        // With no folder left, only the Vše tab remains.
        compose.waitUntil(5_000) { listOf("Vše", "F", "Práce").filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } == listOf("Vše") }
    }

    /**
     * Native graphics mode draws real pixels, which the screenshot needs for ZXing to find the
     * code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrActionShowsTheUrlAsQrCode() {
        save("Pošta", "mail.example.com/login")
        launch()
        waitFor("Pošta")
        compose.onNodeWithContentDescription("QR kód").performClick()
        compose.waitForIdle()
        val shot = screenshot()
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val decoded = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels))))
        assertEquals("https://mail.example.com/login", decoded.text)
        compose.onNodeWithText("Zavřít").performClick()
        // After closing, one node described as QR kód is left.
        assertEquals(1, compose.onAllNodesWithContentDescription("QR kód").fetchSemanticsNodes().size)
    }

    @Test
    fun moveRenumbersAndMoveUpOrDownStopsAtTheEnds() = runBlocking {
        listOf("A", "B", "C", "D").forEach { save(it, "$it.example") }
        // move(0, 2) takes the row at index 0 to index 2, so A, B, C, D becomes B, C, A, D, and
        // positions are renumbered 0 to 3.
        repo.move(0, 2)
        assertEquals(listOf("B", "C", "A", "D"), titles())
        assertEquals(listOf(0, 1, 2, 3), stored().map { it.position })
        // Moving the first row up and the last row down changes nothing.
        repo.moveUp(stored().first().id)
        repo.moveDown(stored().last().id)
        assertEquals(listOf("B", "C", "A", "D"), titles())
    }

    @Test
    fun dragEndOnTheStartRowOrAStalePageMovesNothing() = runBlocking {
        listOf("A", "B").forEach { save(it, "$it.example") }
        val page = stored()
        // There are two cases: the drag ends on the row where it began, or the global id list
        // holds only B while the page still has A and B. In both the handler clears dragging and
        // target and resets the offset to 0.
        for ((globalIds, from, to) in listOf(Triple(page.map { it.id }, 1, 1), Triple(listOf(page[1].id), 0, 1))) {
            val dragging = mutableStateOf<Int?>(from)
            val target = mutableStateOf<Int?>(to)
            val offset = mutableStateOf(40f)
            DragEndHandler(page, globalIds, this, dragging, target, repo, offset)()
            assertEquals(listOf(null, null, 0f), listOf(dragging.value, target.value, offset.value))
        }
        assertEquals(listOf("A", "B"), titles())
    }
}
