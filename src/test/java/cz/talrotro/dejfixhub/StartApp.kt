/*
 * Launches MainActivity under Robolectric with native graphics at xhdpi. It prints every text and
 * content description in the composed tree and writes a PNG of all windows to
 * target/talrotro-hub.png. screenshot builds that PNG by drawing each window at its screen
 * position, with a dialog's dim layer drawn before the dialog itself.
 */
package cz.talrotro.dejfixhub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): runs the app in Robolectric from the manifest's TalrotroHubApp and
 * MainActivity, prints the texts on the screen and saves a PNG of it. Not a test: surefire runs it
 * only when named with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        launch()
        compose.waitForIdle()
        // Matches every node in the unmerged tree, so texts inside merged buttons are listed too.
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { (it.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { t -> t.text } +
                (it.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) }
            .forEach { println("screen: $it") }
        // The path is relative to the working directory of the test run.
        val png = File("target/talrotro-hub.png").absoluteFile
        png.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }
}

/** Draws every window (dimmed behind dialogs) into one bitmap, as the screen shows them. */
fun screenshot(): Bitmap {
    val windows = WindowManagerGlobal.getInstance().windowViews
    // The first window sets the bitmap size, and later windows are drawn onto it.
    val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    for (view in windows) {
        val params = view.layoutParams as? WindowManager.LayoutParams
        // A dimAmount of 0.6 gives black at alpha 153, laid over everything drawn so far and under
        // the dialog itself.
        if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
            canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
        }
        // getLocationOnScreen places each window, so a centred dialog is drawn where it appears on
        // screen.
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        view.draw(canvas)
        canvas.restore()
    }
    return bitmap
}
