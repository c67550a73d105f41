/*
 * Builds the home screen from the repository's link flow. A tab list of "Vše" plus folder names
 * drives both a chip row and a horizontal pager, which stay in step through the page index. Page 0
 * shows all links and every other page shows one folder. Each row supports long-press drag
 * reordering, move up and down, QR and edit. The export, QR and folder dialogs are switched by
 * MutableState values owned here and passed down, so a child closes its dialog by writing false or
 * null back. Export writes plain JSON or PasswordCrypto-encrypted text to a document the user
 * picks.
 */
package cz.talrotro.dejfixhub.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.talrotro.dejfixhub.data.LinkEntity
import cz.talrotro.dejfixhub.data.LinkRepository
import cz.talrotro.dejfixhub.util.PasswordCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Every row has this fixed height, so LinkPage can read a drag offset in pixels as a number of
 * rows through rowHeightPx.
 */
private val ROW_HEIGHT = 64.dp

/**
 * Domovská obrazovka: záložka "Vše" a jedna pro každou složku, v každé seznam odkazů.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    repo: LinkRepository,
    onOpen: (Long) -> Unit,
    onEdit: (Long) -> Unit,
    onAdd: (String?) -> Unit,
    onImport: (String?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as an empty list until the flow emits, so the first frame shows empty pages.
    val links by repo.observeLinks().collectAsState(initial = emptyList())
    // Ids of all links in repository order. Every page gets this next to its filtered list, so
    // drag handling also sees the full order.
    val globalIds = links.map { it.id }
    // "Vše" for all links, then the folders as EditLinkScreen lists them.
    val folderTabs = remember(links) { listOf("Vše") + folderNames(links) }

    // The page-count lambda is read again when folderTabs changes, so a new folder adds a page
    // without recreating the pager state.
    val pagerState = rememberPagerState { folderTabs.size }
    val folderRowState = rememberLazyListState()
    // Flags shared with the top bar and the dialogs. Each dialog is visible while its value is
    // true or non-null.
    val menuOpen = remember { mutableStateOf(false) }
    val exportDialog = remember { mutableStateOf(false) }
    val manageFolders = remember { mutableStateOf(false) }
    val folderFilter = remember { mutableStateOf<String?>(null) }
    val qrFor = remember { mutableStateOf<LinkEntity?>(null) }

    // Page 0 ("Vše") yields null, and with tabs ["Vše", "Work"] page 1 yields "Work". getOrNull
    // covers a page past the end while the tab list is shrinking. This re-runs whenever the page
    // or the tab list changes.
    LaunchedEffect(pagerState.currentPage, folderTabs) {
        folderFilter.value = folderTabs.getOrNull(pagerState.currentPage)?.takeIf { pagerState.currentPage > 0 }
    }

    // Composed even while closed, so its file-picker launcher stays registered.
    ExportDialog(repo, exportDialog)
    qrFor.value?.let { QrDialog(it, qrFor) }
    // drop(1) leaves out "Vše", so only real folders can be renamed or removed.
    if (manageFolders.value) ManageFoldersDialog(repo, folderTabs.drop(1), manageFolders)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Talrotro Hub") },
                actions = {
                    HomeScreenTopBarContent(
                        onAdd, menuOpen, onImport, exportDialog, scope, repo, ctx,
                        manageFolders, folderFilter, folderTabs, pagerState, folderRowState
                    )
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            val selectTab = HomeScreenTabSelect(folderTabs, scope, pagerState, folderRowState)
            LazyRow(
                state = folderRowState,
                contentPadding = PaddingValues(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Chip selection follows pagerState.currentPage, so swiping the pager also moves
                // the highlighted chip.
                itemsIndexed(folderTabs) { idx, name ->
                    FilterChip(
                        selected = pagerState.currentPage == idx,
                        onClick = { selectTab(idx) },
                        label = { Text(name) }
                    )
                }
                // The folder settings button appears only when at least one folder tab exists
                // besides "Vše".
                if (folderTabs.size > 1) {
                    item {
                        IconButton(onClick = HomeScreenManageFolders(manageFolders)) {
                            Icon(Icons.Default.Settings, contentDescription = "Složky")
                        }
                    }
                }
            }
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val folder = folderTabs.getOrNull(page)?.takeIf { page > 0 }
                // The stored folder is trimmed before comparing, so a link saved with folder "
                // Work" appears on the "Work" tab. The null folder of page 0 shows every link
                // unfiltered.
                val pageLinks = if (folder == null) links else links.filter { it.folder?.trim() == folder }
                LinkPage(ctx, scope, repo, pageLinks, globalIds, qrFor, onOpen, onEdit)
            }
        }
    }
}

/** Scrolls the pager and the tab row to idx when idx is a tab. */
fun switchToTab(
    folderTabs: List<String>,
    scope: CoroutineScope,
    pagerState: PagerState,
    folderRowState: LazyListState,
    idx: Int
) {
    // An index outside the tabs does nothing. The two separate launches let the pager and the chip
    // row animate at the same time rather than one after the other.
    if (idx !in folderTabs.indices) return
    scope.launch { pagerState.animateScrollToPage(idx) }
    scope.launch { folderRowState.animateScrollToItem(idx) }
}

/**
 * One pager page: a LazyColumn of fixed-height rows. A tap opens a link, a long-press drag
 * reorders, and buttons handle move, QR and edit. The drag state below belongs to the page and is
 * shared by the four drag handlers of every row.
 */
@Composable
private fun LinkPage(
    ctx: Context,
    scope: CoroutineScope,
    repo: LinkRepository,
    pageLinks: List<LinkEntity>,
    globalIds: List<Long>,
    qrFor: MutableState<LinkEntity?>,
    onOpen: (Long) -> Unit,
    onEdit: (Long) -> Unit,
) {
    // Index of the row being dragged, or null when there is none. dragOffsetY is that row's
    // vertical shift in pixels, and targetIndex is the row it would land on.
    val draggingIndex = remember { mutableStateOf<Int?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    val targetIndex = remember { mutableStateOf<Int?>(null) }
    // At xhdpi (density 2), 64 dp becomes 128 px.
    val rowHeightPx = with(LocalDensity.current) { ROW_HEIGHT.toPx() }

    LazyColumn(Modifier.fillMaxSize()) {
        // Items are keyed, so rows keep their identity and state when the order changes.
        itemsIndexed(pageLinks, key = HomeScreenItemKey) { index, link ->
            val dragged = draggingIndex.value == index
            // The dragged row is drawn above its neighbours (zIndex 1) and shifted by the drag
            // offset. All other rows stay at zIndex 0 with no offset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ROW_HEIGHT)
                    .zIndex(if (dragged) 1f else 0f)
                    .offset { IntOffset(0, if (dragged) dragOffsetY.value.roundToInt() else 0) }
                    .pointerInput(pageLinks, globalIds, index) {
                        // Dragging starts only after a long press, so a plain tap still reaches
                        // the clickable below. The pointerInput keys restart this detector when
                        // the list, the ids or the index change, so the handlers never hold an
                        // outdated list.
                        detectDragGesturesAfterLongPress(
                            onDragStart = DragStartHandler(index, draggingIndex, dragOffsetY, targetIndex),
                            onDragEnd = DragEndHandler(pageLinks, globalIds, scope, draggingIndex, targetIndex, repo, dragOffsetY),
                            onDragCancel = DragResetHandler(draggingIndex, dragOffsetY, targetIndex),
                            onDrag = DragChangeHandler(rowHeightPx, pageLinks, dragOffsetY, draggingIndex, targetIndex),
                        )
                    }
                    .clickable(onClick = HomeScreenOpenLink(ctx, link, onOpen))
                    .padding(start = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the texts the width left over after the four icon buttons, and
                // each text ellipsizes to one line.
                Column(Modifier.weight(1f)) {
                    Text(link.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        link.url,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = MoveUpClick(scope, repo, link)) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Posunout nahoru")
                }
                IconButton(onClick = MoveDownClick(scope, repo, link)) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Posunout dolů")
                }
                IconButton(onClick = ShowQrClick(link, qrFor)) {
                    Icon(Icons.Default.QrCode, contentDescription = "QR kód")
                }
                IconButton(onClick = HomeScreenEditLink(onEdit, link)) {
                    Icon(Icons.Default.Edit, contentDescription = "Upravit")
                }
            }
        }
    }
}

/**
 * The picker's launcher stays registered while the dialog is closed, so the picked document still
 * gets the export.
 */
@Composable
private fun ExportDialog(repo: LinkRepository, exportDialog: MutableState<Boolean>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept in remember, so the typed password is still there when the picker result arrives after
    // the dialog has closed.
    var password by remember { mutableStateOf("") }
    // The file name passed at launch decides the extension; the MIME type stays generic for both
    // kinds.
    val createFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val message = try {
                val json = repo.exportJson()
                // A blank or whitespace-only password gives plain JSON. Any other password gives
                // the marked, encrypted text.
                val data = if (password.isBlank()) json else PasswordCrypto.encrypt(json, password)
                // A null stream from openOutputStream becomes an exception, so it ends in the same
                // failure toast as any other error.
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(data.toByteArray(Charsets.UTF_8)) }
                    ?: throw IllegalStateException("Soubor nejde zapsat.")
                "Export hotový."
            } catch (e: Exception) {
                "Export se nepovedl: ${e.message ?: e::class.simpleName}"
            }
            // Toasts need the main thread, and withContext makes that hold however the try block
            // ran.
            withContext(Dispatchers.Main) { Toast.makeText(ctx, message, Toast.LENGTH_LONG).show() }
        }
    }
    // Must stay after rememberLauncherForActivityResult. Returning before it would drop the
    // launcher while the picker is open, and the export would never run.
    if (!exportDialog.value) return
    // Confirm closes the dialog before launching the picker. The file name uses the same
    // blank-password test as the writer, so the extension (.json or .dhub) matches the content.
    AlertDialog(
        onDismissRequest = { exportDialog.value = false },
        title = { Text("Export databáze") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Bez hesla se uloží čitelný JSON, s heslem šifrovaný soubor .dhub (i s hesly).")
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Heslo (volitelné)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                exportDialog.value = false
                createFile.launch(if (password.isBlank()) "talrotro-hub.json" else "talrotro-hub.dhub")
            }) { Text("Exportovat") }
        },
        dismissButton = { OutlinedButton(onClick = { exportDialog.value = false }) { Text("Zrušit") } }
    )
}

@Composable
private fun QrDialog(link: LinkEntity, qrFor: MutableState<LinkEntity?>) {
    // Remembered per URL, so recomposition does not encode the QR code again; a new URL makes a
    // new bitmap.
    val qr = remember(link.url) { qrBitmap(link.url).asImageBitmap() }
    AlertDialog(
        onDismissRequest = { qrFor.value = null },
        title = { Text(link.title) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(qr, contentDescription = "QR kód", modifier = Modifier.size(240.dp))
                Text(link.url, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { Button(onClick = { qrFor.value = null }) { Text("Zavřít") } }
    )
}

private fun qrBitmap(text: String, size: Int = 512): Bitmap {
    // Encodes into a size×size BitMatrix already scaled to the requested pixel size.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Filled row by row: index it maps to x = it % size and y = it / size, so with size 512 index
    // 513 is pixel (1, 1). Set cells become black and all others white.
    val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * Lists each folder with an editable name, a rename button and a remove button. Changes go
 * straight to the repository, and the dialog stays open.
 */
@Composable
private fun ManageFoldersDialog(repo: LinkRepository, folders: List<String>, manageFolders: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { manageFolders.value = false },
        title = { Text("Spravovat složky") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (folders.isEmpty()) Text("Zatím žádné složky.")
                folders.forEach { folder ->
                    key(folder) {
                        // Tied to key(folder), so after a rename the new folder name gets a fresh
                        // field that starts from its own name.
                        var name by remember { mutableStateOf(folder) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = name,
                                onValueChange = { name = it },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                            // Enabled only for a non-blank name that still differs after trimming,
                            // so "Work " typed over folder "Work" stays disabled.
                            IconButton(
                                enabled = name.isNotBlank() && name.trim() != folder,
                                onClick = { scope.launch { repo.renameFolder(folder, name) } }
                            ) { Icon(Icons.Default.Check, contentDescription = "Přejmenovat $folder") }
                            // Removing a folder is a rename to null.
                            IconButton(onClick = { scope.launch { repo.renameFolder(folder, null) } }) {
                                Icon(Icons.Default.Delete, contentDescription = "Odebrat $folder")
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = { manageFolders.value = false }) { Text("Zavřít") } }
    )
}
