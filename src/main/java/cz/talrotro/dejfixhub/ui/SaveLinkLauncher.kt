/*
 * Validates and saves the link form in a coroutine on scope. It normalizes the trimmed URL, turns
 * a blank folder, username or password into null, and upserts the link through the repository
 * under linkId. A successful upsert calls onDone, while an unusable URL or a failed upsert sets
 * saveErrorState instead.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.runtime.MutableState
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.util.UrlUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaveLinkLauncher(
    private val scope: CoroutineScope,
    private val repo: LinkRepository,
    private val linkId: Long,
    private val onDone: () -> Unit,
    private val saveErrorState: MutableState<String?>,
    private val urlState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val folderState: MutableState<String>,
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Clears any earlier error before this attempt.
            saveErrorState.value = null
            val u = UrlUtil.normalizeUrl(urlState.value.trim())
            // A null from normalizeUrl stops here without calling the repository or onDone.
            if (u == null) {
                saveErrorState.value = "Neplatná URL. Zkus třeba https://example.com"
                return@launch
            }
            // Blank optional fields are stored as null
            val f = folderState.value.trim().let { if (it.isBlank()) null else it }
            val user = usernameState.value.trim().let { if (it.isBlank()) null else it }
            // Password is kept as typed, spaces included.
            val pass = passwordState.value.let { if (it.isBlank()) null else it }

            // The title is trimmed but, unlike the optional fields, is passed on even when blank.
            val ok = repo.upsert(
                id = linkId,
                title = titleState.value.trim(),
                urlInput = u,
                folderInput = f,
                usernameInput = user,
                passwordInput = pass
            )
            if (ok) onDone() else saveErrorState.value = "Uložení selhalo."
        }
    }
}
