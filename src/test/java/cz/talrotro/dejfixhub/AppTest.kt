/*
 * Base class for the Robolectric tests. It installs AndroidKeyStoreStandIn before each test and
 * offers helpers to seed links, read them back, launch MainActivity and wait for text. After each
 * test it closes the launched activities and clears the database and secure-store singletons by
 * reflection.
 */
package cz.talrotro.dejfixhub

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cz.talrotro.dejfixhub.data.AppDatabase
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.security.SecureStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.AndroidKeyStoreStandIn

/**
 * Robolectric makes a new TalrotroHubApp for each test while statics stay: the database and secure
 * store singletons are dropped after each test, so the next app opens its own.
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use builds a repository over whichever singletons the current test opened.
     */
    val repo get() = LinkRepository(AppDatabase.get().linkDao(), SecureStore.get())

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun dropSingletons() {
        // Closed while this test's looper still runs, so no frame of theirs is left pending.
        scenarios.forEach { it.close() }
        for (owner in listOf(AppDatabase::class.java, SecureStore::class.java)) {
            // Clears the private static field named "instance" on both classes; renaming that
            // field breaks this cleanup.
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    fun save(title: String, url: String, folder: String? = null, username: String? = null, password: String? = null) =
        runBlocking { assert(repo.upsert(-1L, title, url, folder, username, password)) }

    /**
     * first() takes the list as it is now instead of waiting for changes.
     */
    fun stored() = runBlocking { repo.observeLinks().first() }

    fun titles() = stored().map { it.title }

    /** Picks an item of the home screen's "Více" menu. */
    fun menu(item: String) {
        compose.onNodeWithContentDescription("Více").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Each scenario is recorded so that dropSingletons can close it.
     */
    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenarios += it }

    fun mainIntent() = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)

    /**
     * Polls the semantics tree for up to 5000 ms until some node shows the text.
     */
    fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
