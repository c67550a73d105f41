/*
 * Shows a form for creating a new link or editing an existing one, where a negative linkId means a
 * new link. For an existing link, the fields are loaded once from the repository, including the
 * password, which is fetched by a separate call. Save normalizes the URL, passes every field to
 * saveFromEdit, and either calls onDone or shows the error above the form. Delete goes through a
 * confirmation dialog before the repository call. The folder dropdown is built from all observed
 * links through folderNames.
 */
package cz.talrotro.dejfixhub.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.talrotro.dejfixhub.data.LinkEntity
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.util.UrlUtil
import kotlinx.coroutines.launch

/**
 * Holds every field as local Compose state, so nothing is written to the repository until Save or
 * the delete confirmation. The linkId sign decides the title, whether the existing link is loaded,
 * and whether delete is offered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditLinkScreen(
    repo: LinkRepository,
    linkId: Long,
    prefillUrl: String,
    onDone: () -> Unit
) {
    val scope = rememberCoroutineScope()

    var title by remember { mutableStateOf("") }
    // Starts from prefillUrl, but for an existing link the LaunchedEffect later overwrites it with
    // the stored URL.
    var url by remember { mutableStateOf(prefillUrl) }
    var folder by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    // Kept as plain text in memory and shown unmasked in its field. It is loaded through
    // repo.getPassword rather than from the entity.
    var password by remember { mutableStateOf("") }

    // Null means no message is shown. Each save attempt resets it before calling the repository.
    var saveError: String? by remember { mutableStateOf<String?>(null) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    // Seznam složek pro výběr jediným klepnutím
    val allLinks by repo.observeLinks().collectAsState(initial = emptyList())
    // Recomputed only when the observed list changes.
    val folderOptions = remember(allLinks) { folderNames(allLinks) }
    var folderMenuOpen by remember { mutableStateOf(false) }

    // Keyed on linkId, so the load runs again only if the id changes. If no link is found, it
    // returns early, leaving the empty fields and the prefilled URL as they were. Anything typed
    // before the load finishes is overwritten by the stored values.
    LaunchedEffect(linkId) {
        if (linkId >= 0L) {
            val existing = repo.get(linkId) ?: return@LaunchedEffect
            title = existing.title
            url = existing.url
            folder = existing.folder ?: ""
            username = existing.username ?: ""
            // A null folder, username or password becomes an empty string, so the text fields
            // never hold null.
            password = repo.getPassword(existing.id) ?: ""
        }
    }

    // The linkId check keeps the dialog from appearing for a new link even if the flag were set.
    if (showDeleteConfirm && linkId >= 0L) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The flag is cleared and onDone is called only after delete returns,
                            // so the screen leaves only once the deletion call has completed.
                            repo.delete(linkId)
                            showDeleteConfirm = false
                            onDone()
                        }
                    }
                ) { Text("Smazat") }
            },
            dismissButton = {
                OutlinedButton(onClick = { showDeleteConfirm = false }) { Text("Zrušit") }
            },
            title = { Text("Smazat odkaz?") },
            text = { Text("Tato akce nejde vrátit zpět.") }
        )
    }

    // The title reads "Nový odkaz" for a negative id (-1, for example) and "Upravit odkaz" for 0
    // or above.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(title = { Text(if (linkId < 0) "Nový odkaz" else "Upravit odkaz") })
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Chybová hláška při ukládání
            if (saveError != null) {
                Text(text = saveError!!, color = MaterialTheme.colorScheme.error)
            }

            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                label = { Text("Název") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("Odkaz") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Box(modifier = Modifier.fillMaxWidth()) {
                // The folder stays free text: the dropdown only fills in existing names, and
                // typing a new name is still allowed.
                OutlinedTextField(
                    value = folder,
                    onValueChange = { folder = it },
                    label = { Text("Složka (volitelné)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        if (folderOptions.isNotEmpty()) {
                            // The arrow appears only when at least one folder exists, so the "Bez
                            // složky" item can't be reached from an empty list.
                            IconButton(onClick = { folderMenuOpen = true }) {
                                Icon(
                                    imageVector = Icons.Default.ArrowDropDown,
                                    contentDescription = "Vybrat složku"
                                )
                            }
                        }
                    }
                )

                // Placed in the same Box as the field, so the menu opens anchored to the folder
                // field.
                DropdownMenu(
                    expanded = folderMenuOpen,
                    onDismissRequest = { folderMenuOpen = false }
                ) {
                    // Clearing to an empty string matches how a stored null folder is loaded, so
                    // "no folder" has one form in the state.
                    DropdownMenuItem(
                        text = { Text("Bez složky") },
                        onClick = {
                            folder = ""
                            folderMenuOpen = false
                        }
                    )

                    if (folderOptions.isNotEmpty()) {
                        Divider()
                    }

                    // The names come from folderNames, already trimmed, deduplicated and sorted.
                    // Choosing one replaces whatever text was typed.
                    folderOptions.forEach { f ->
                        DropdownMenuItem(
                            text = { Text(f) },
                            onClick = {
                                folder = f
                                folderMenuOpen = false
                            }
                        )
                    }
                }
            }

            Divider()
            Text("Přihlašovací údaje (volitelné)", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                label = { Text("Uživatelské jméno") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Heslo") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Button(
                    onClick = {
                        scope.launch {
                            // Clearing first means a failure shows only its own message, not one
                            // left from an earlier attempt.
                            saveError = null

                            // Only the value sent is normalized, and the url field keeps the raw
                            // text. In the result, both duplicate-link exception types show their
                            // own errorMessage. Any other failure shows its message, or the fixed
                            // Czech fallback when the message is null.
                            repo.saveFromEdit(
                                id = linkId,
                                title = title,
                                url = UrlUtil.normalizeUrl(url),
                                folder = folder,
                                username = username,
                                password = password
                            ).fold(
                                onSuccess = { onDone() },
                                onFailure = { e ->
                                    saveError = when (e) {
                                        is LinkRepository.DuplicateLinkException.FolderAndUrl -> e.errorMessage
                                        is LinkRepository.DuplicateLinkException.GlobalUrl -> e.errorMessage
                                        else -> e.message ?: "Nepodařilo se uložit odkaz."
                                    }
                                }
                            )
                        }
                    }
                ) { Text("Uložit") }

                // Leaves without saving, and edits kept only in this screen's state are dropped.
                OutlinedButton(onClick = onDone) { Text("Zpět") }
            }

            // Delete is offered only for a link that already exists, matching the dialog's own
            // check.
            if (linkId >= 0L) {
                Spacer(Modifier.height(8.dp))
                Divider()
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { showDeleteConfirm = true },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Smazat odkaz") }
            }

            Spacer(Modifier.height(6.dp))
            // A fixed note about password storage and export. Nothing here depends on the form
            // state.
            Text(
                "Pozn.: Hesla ukládám šifrovaně do úložiště aplikace. Šifrovaný export (.dhub) může obsahovat i hesla.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Folder names of the links (also HomeScreen's tabs): trimmed, blank ones dropped, duplicates merged
 * and the rest sorted. For example, " Work", "Work", null and "  " yield just "Work".
 */
fun folderNames(links: List<LinkEntity>): List<String> =
    links
        .mapNotNull { it.folder?.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
