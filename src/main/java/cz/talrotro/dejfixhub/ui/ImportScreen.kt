/*
 * Imports an export into the repository from a document the user picks or from text passed in as
 * `initialSharedText`, and asks for a password first when the text looks encrypted. Both sources
 * go through `handleText`. It either parks encrypted text in `pendingText` and opens the password
 * dialog, or starts `importPlainOrEncrypted` straight away. The dialog's confirm button later
 * calls that same function with the entered password. The shared `busy`, `status` and `error`
 * states disable the buttons and show the outcome, and every import attempt clears both messages
 * before it starts.
 */
package cz.talrotro.dejfixhub.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.util.PasswordCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportScreen(
    repo: LinkRepository,
    initialSharedText: String?,
    onDone: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Only one of `status` and `error` ends up set after an attempt, because each run clears both
    // before it sets either one.
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // For encrypted import flow
    val pendingText = remember { mutableStateOf<String?>(null) }
    // `pwDialog` controls whether the dialog is shown, and `password` is bound to the dialog's
    // text field.
    val pwDialog = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }

    // Text is trimmed before detection and import. In the encrypted branch `busy` is cleared,
    // because the dialog's buttons are disabled while `busy` is true.
    fun handleText(text: String) {
        val t = text.trim()
        if (PasswordCrypto.looksEncrypted(t)) {
            pendingText.value = t
            pwDialog.value = true
            busy.value = false
        } else {
            importPlainOrEncrypted(scope, repo, busy, status, error, t, null)
        }
    }

    // `OpenDocument` delivers a null URI when the picker is cancelled, and in that case nothing
    // changes.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy.value = true
            status.value = null
            error.value = null
            try {
                // The whole document is read into memory. A null stream becomes an
                // `IllegalStateException`, which the catch below turns into the shown error.
                val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Soubor nejde přečíst.")
                // The bytes are decoded as UTF-8. For plain text, `handleText` starts a separate
                // coroutine that manages `busy` itself.
                handleText(bytes.toString(Charsets.UTF_8))
            } catch (e: Exception) {
                // When the exception has no message, its class's simple name is shown instead.
                error.value = "Import se nepovedl: ${e.message ?: e::class.simpleName}"
                busy.value = false
            } finally {
                // `busy` is reset here only when the dialog opened or an error was set. On the
                // plain path it stays true, and the import coroutine clears it when that coroutine
                // finishes.
                if (pwDialog.value) busy.value = false
                if (error.value != null) busy.value = false
            }
        }
    }

    // This effect is keyed on `initialSharedText`, so it runs on first composition and again
    // whenever a different value arrives. Null or blank text is ignored.
    LaunchedEffect(initialSharedText) {
        if (!initialSharedText.isNullOrBlank()) handleText(initialSharedText)
    }

    if (pwDialog.value) {
        // Dismissing the dialog, by tapping outside it or by pressing Zrušit, drops the password
        // and the pending text, so no stale encrypted input is kept. Confirming requires a
        // non-blank password and an idle screen, and it closes the dialog before the import
        // starts.
        AlertDialog(
            onDismissRequest = {
                pwDialog.value = false
                password.value = ""
                pendingText.value = null
            },
            title = { Text("Heslo k exportu") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Tento export je šifrovaný (.dhub). Zadej heslo pro import.")
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Heslo") },
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = !busy.value && password.value.isNotBlank(),
                    onClick = {
                        val txt = pendingText.value ?: return@Button
                        pwDialog.value = false
                        importPlainOrEncrypted(
                            scope,
                            repo,
                            busy,
                            status,
                            error,
                            txt,
                            password.value,
                        )
                    },
                ) { Text("Importovat") }
            },
            dismissButton = {
                OutlinedButton(
                    enabled = !busy.value,
                    onClick = {
                        pwDialog.value = false
                        password.value = ""
                        pendingText.value = null
                    },
                ) { Text("Zrušit") }
            },
        )
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Import") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Vyber soubor exportu (.dhub nebo .json). Pokud je šifrovaný, heslo se zeptá až po načtení.",
                style = MaterialTheme.typography.bodySmall,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // While `busy` is true the open button shows a spinner in place of its label, and
                // both buttons are disabled, so the user cannot leave or start a second import
                // mid-run.
                Button(
                    enabled = !busy.value,
                    onClick = { pickFile.launch(arrayOf("*/*")) },
                ) {
                    if (busy.value) CircularProgressIndicator(modifier = Modifier.height(18.dp))
                    else Text("Otevřít soubor")
                }
                OutlinedButton(
                    enabled = !busy.value,
                    onClick = onDone,
                ) { Text("Zpět") }
            }

            status.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * Runs one import in the given scope. It turns the text into JSON, using `passwordOrNull` when one
 * is given, and passes that JSON to `repo.importJson`. Any exception from either step becomes the
 * `error` message.
 */
private fun importPlainOrEncrypted(
    scope: CoroutineScope,
    repo: LinkRepository,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<String?>,
    error: androidx.compose.runtime.MutableState<String?>,
    text: String,
    passwordOrNull: String?,
) {
    scope.launch {
        busy.value = true
        status.value = null
        error.value = null
        try {
            // A null password is passed for text that `handleText` did not flag as encrypted.
            val json = PasswordCrypto.tryDecryptOrPlain(text, passwordOrNull)
            repo.importJson(json)
            status.value = "Import hotový."
        } catch (e: Exception) {
            error.value = "Import se nepovedl: ${e.message ?: e::class.simpleName}"
        } finally {
            // This runs on success and on failure alike, so the buttons are re-enabled after every
            // attempt.
            busy.value = false
        }
    }
}
