/*
 * Renders the home screen top bar actions: an add button and an overflow menu for export, sync,
 * import, folder management and, while a folder filter is active, dropping it. Menu visibility
 * lives in menuOpen, and every menu item resets it to false before acting. The other items flip
 * shared flags or call the passed callbacks, so the caller owns whatever screens result.
 */
package cz.talrotro.dejfixhub.ui

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cz.talrotro.dejfixhub.data.LinkRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RowScope.HomeScreenTopBarContent(
    onAdd: (String?) -> Unit, menuOpen: MutableState<Boolean>,
    onImport: (String?) -> Unit, exportDialog: MutableState<Boolean>,
    scope: CoroutineScope, repo: LinkRepository, ctx: Context,
    manageFolders: MutableState<Boolean>, folderFilter: MutableState<String?>,
    folderTabs: List<String>, pagerState: PagerState,
    folderRowState: LazyListState
) {
    // Passes null to onAdd, so the add action starts with no preset value.
    IconButton(onClick = { onAdd(null) }) { Icon(Icons.Default.Add, contentDescription = "Přidat") }
    IconButton(onClick = { menuOpen.value = true }) {
        Icon(Icons.Default.MoreVert, contentDescription = "Více")
    }
    // Dismissing the menu without picking an item resets the same menuOpen flag.
    DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
        DropdownMenuItem(text = { Text("Export databáze") }, onClick = {
            menuOpen.value = false
            exportDialog.value = true
        })
        DropdownMenuItem(text = { Text("Synchronizovat s..") }, onClick = {
            menuOpen.value = false
            scope.launch {
                // The scan and sync run in sequence inside one coroutine, so syncing starts only
                // after scanLocalDb returns.
                repo.scanLocalDb(ctx)
                repo.syncWithLastSeenDevice(ctx)
            }
        })
        DropdownMenuItem(text = { Text("Importovat databázi") }, onClick = {
            menuOpen.value = false
            onImport(null)
        })
        DropdownMenuItem(text = { Text("Spravovat složky") }, onClick = {
            menuOpen.value = false
            manageFolders.value = true
        })
        // Shown only while a folder filter is set. Its action moves to tab index 0 through
        // switchToTab rather than setting folderFilter here.
        if (folderFilter.value != null) {
            DropdownMenuItem(text = { Text("Zrušit filtr složky") }, onClick = {
                menuOpen.value = false
                switchToTab(folderTabs, scope, pagerState, folderRowState, 0)
            })
        }
    }
}
