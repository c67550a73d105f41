package cz.talrotro.dejfixhub

import cz.talrotro.dejfixhub.data.AppDatabase
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.security.SecureStore
import org.junit.After
import org.junit.Before
import stubs.AndroidKeyStoreStandIn

/**
 * Robolectric makes a new TalrotroHubApp for each test while statics stay: the database and secure
 * store singletons are dropped after each test, so the next app opens its own.
 */
abstract class AppTest {
    val repo get() = LinkRepository(AppDatabase.get().linkDao(), SecureStore.get())

    @Before
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    @After
    fun dropSingletons() {
        for (owner in listOf(AppDatabase::class.java, SecureStore::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }
}
