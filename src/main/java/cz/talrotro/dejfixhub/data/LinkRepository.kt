/*
 * Keeps saved links in the database and their passwords in the secure store, and also handles
 * reordering, JSON import and export, and file-based sync. Every write path goes through upsert:
 * it normalizes the URL, inserts or updates the row, and then stores or clears the password under
 * the row id, so the row must exist first. saveFromEdit checks for duplicates before calling
 * upsert, and importJson calls it once per parsed item. Sync combines both sides: it imports
 * another device's export file and then writes this device's own export with exportJson.
 */
package cz.talrotro.dejfixhub.data

import android.content.Context
import android.os.Build
import cz.talrotro.dejfixhub.security.SecureStore
import cz.talrotro.dejfixhub.util.UiPrefs
import cz.talrotro.dejfixhub.util.UrlUtil
import kotlinx.coroutines.flow.Flow
import java.io.File

class LinkRepository(
    private val dao: LinkDao,
    private val secure: SecureStore
) {
    fun observeLinks(): Flow<List<LinkEntity>> = dao.observeAll()

    suspend fun get(id: Long): LinkEntity? = dao.getById(id)

    // Oříznutý vstup; prázdná hodnota se ukládá jako null.
    private fun normalizeFolder(input: String?): String? {
        return input?.trim()?.takeIf { it.isNotBlank() }
    }

    suspend fun upsert(
        id: Long,
        title: String,
        urlInput: String,
        folderInput: String?,
        usernameInput: String?,
        passwordInput: String?
    ): Boolean {
        // An input the URL normalizer rejects returns false before anything is written. Callers
        // count that as a failed save or a skipped import.
        val normalizedUrl = UrlUtil.normalizeUrl(urlInput) ?: return false
        val domain = UrlUtil.domain(normalizedUrl)

        fun normalizeUsername(input: String?): String? {
            return input?.trim()?.takeIf { it.isNotBlank() }
        }

        // Záporné id znamená nový záznam.
        val targetId: Long = if (id < 0L) {
            // Appends the new link at the end: an empty table gives null, so the position is -1 +
            // 1 = 0, and a current maximum of 4 gives 5.
            val nextPos = (dao.getMaxPosition() ?: -1) + 1
            val normalizedUsername = normalizeUsername(usernameInput)
            // Credentials count as present only when both the trimmed username and the password
            // are non-blank. A username without a password gives false.
            val hasCreds = normalizedUsername != null && !passwordInput.isNullOrBlank()

            val entity = LinkEntity(
                title = title.ifBlank { UrlUtil.hostOrUrl(normalizedUrl) },
                url = normalizedUrl,
                position = nextPos,

                // nový záznam: kategorii ber jak je (clamp "" => null)
                folder = normalizeFolder(folderInput),

                domain = domain,

                username = normalizedUsername,
                hasCredentials = hasCreds
            )
            dao.insert(entity)
        } else {
            // The id of a row that no longer exists returns false, so no password is stored for
            // it.
            val old = dao.getById(id) ?: return false

            val newFolder = normalizeFolder(folderInput)

            val normalizedUsername = normalizeUsername(usernameInput)
            val hasCreds = normalizedUsername != null && !passwordInput.isNullOrBlank()

            dao.update(
                old.copy(
                    title = title.ifBlank { old.title },
                    url = normalizedUrl,

                    folder = newFolder,

                    domain = domain,

                    username = normalizedUsername,
                    hasCredentials = hasCreds,

                    updatedAt = System.currentTimeMillis()
                )
            )
            id
        }

        // link password + clear logic
        if (passwordInput.isNullOrBlank()) {
            // Runs after the insert or update because the password is keyed by the row id, which
            // for a new link comes from dao.insert. A blank password removes any stored one.
            secure.clearPassword(targetId)
        } else {
            secure.setPassword(targetId, passwordInput)
        }

        // domain credentials
        if (!domain.isNullOrBlank()) {
            val u = normalizeUsername(usernameInput)
            if (u != null && !passwordInput.isNullOrBlank()) {
                secure.setDomainCredentials(domain, u, passwordInput)
            }
        }

        return true
    }

    sealed class DuplicateLinkException(val errorMessage: String) : Exception(errorMessage) {
        class FolderAndUrl(folder: String?) :
            DuplicateLinkException("Tento odkaz už je uložený ${where(folder)}.")
        class GlobalUrl(folder: String?) :
            DuplicateLinkException("Tento odkaz už je uložený v jiné složce: ${where(folder)}.")

        companion object {
            /**
             * A null folder yields the no-folder wording, and otherwise the folder name is quoted.
             */
            private fun where(folder: String?) = folder?.let { "ve složce „$it“" } ?: "bez složky"
        }
    }

    /**
     * Save from the edit screen: url is already normalized (null when invalid). Another link with the
     * same URL fails as a duplicate, in the same folder or elsewhere; the edited link itself doesn't.
     */
    suspend fun saveFromEdit(
        id: Long,
        title: String,
        url: String?,
        folder: String?,
        username: String?,
        password: String?
    ): Result<Unit> {
        if (url == null) return Result.failure(IllegalArgumentException("Neplatná URL. Zkus třeba https://example.com"))
        val targetFolder = normalizeFolder(folder)
        // Excluding the edited id lets a link be saved again with its own URL. A new link with id
        // -1 matches no row, so every existing copy counts.
        val others = dao.getByUrl(url).filter { it.id != id }
        // Checks the same folder first so that this case gets the more specific message. Folders
        // are compared after trimming, with blank treated as null.
        others.firstOrNull { it.folder == targetFolder }?.let {
            return Result.failure(DuplicateLinkException.FolderAndUrl(it.folder))
        }
        others.firstOrNull()?.let { return Result.failure(DuplicateLinkException.GlobalUrl(it.folder)) }
        return if (upsert(id, title, url, folder, username, password)) Result.success(Unit)
        else Result.failure(IllegalStateException("Uložení selhalo."))
    }

    /** A blank or null name removes the folder; its links stay, without a folder. */
    suspend fun renameFolder(folder: String, newName: String?) {
        dao.renameFolder(folder, normalizeFolder(newName))
    }

    suspend fun delete(id: Long) {
        dao.deleteById(id)
        secure.clearPassword(id)
    }

    suspend fun getUsername(id: Long): String? =
        dao.getById(id)?.username

    suspend fun getPassword(id: Long): String? =
        secure.getPassword(id)

    suspend fun move(fromIndex: Int, toIndex: Int) {
        // The indices are positions in the id list ordered by position, not link ids. Equal or
        // out-of-range indices change nothing.
        if (fromIndex == toIndex) return
        val ids = dao.getAllIdsOrdered().toMutableList()
        if (fromIndex !in ids.indices || toIndex !in ids.indices) return

        val moved = ids.removeAt(fromIndex)
        // Example: ids [A, B, C, D] with move(0, 2) become [B, C, A, D]. Every row is then
        // renumbered 0 to 3, which also closes any gaps left by deletions.
        ids.add(toIndex, moved)
        val now = System.currentTimeMillis()
        ids.forEachIndexed { idx, linkId -> dao.updatePosition(linkId, idx, now) }
    }

    suspend fun moveUp(id: Long) {
        val ids = dao.getAllIdsOrdered()
        val i = ids.indexOf(id)
        // A result of -1 (not found) or 0 (already first) returns.
        if (i <= 0) return
        val j = i - 1
        swapPositions(ids[i], ids[j])
    }

    suspend fun moveDown(id: Long) {
        val ids = dao.getAllIdsOrdered()
        val i = ids.indexOf(id)
        // This covers an id that is not found as well as the last item. For an empty list, indexOf
        // gives -1.
        if (i < 0 || i >= ids.lastIndex) return
        val j = i + 1
        swapPositions(ids[i], ids[j])
    }

    private suspend fun swapPositions(aId: Long, bId: Long) {
        val a = dao.getById(aId) ?: return
        val b = dao.getById(bId) ?: return
        val now = System.currentTimeMillis()
        // Swaps the stored position values rather than renumbering, so any gaps between positions
        // stay as they are.
        dao.updatePosition(a.id, b.position, now)
        dao.updatePosition(b.id, a.position, now)
    }

    // ------------------------------------------------------------
    // Import/Export
    // ------------------------------------------------------------

    suspend fun exportJson(): String {
        val links = org.json.JSONArray()
        val ids = dao.getAllIdsOrdered()
        // Export follows the display order. Import appends items one after another with rising
        // positions, so a round trip keeps the order.
        for (linkId in ids) {
            val e = dao.getById(linkId) ?: continue
            // A password that is blank after trimming is exported as JSON null.
            val pw = secure.getPassword(linkId)?.trim()?.takeIf { it.isNotBlank() }

            val hasPw = !pw.isNullOrBlank()
            val hasUsername = !e.username.isNullOrBlank()
            // Recomputed from the stored username and password rather than read from the entity's
            // hasCredentials field.
            val hasCreds = hasPw && hasUsername

            val obj = org.json.JSONObject()
            putStringOrNull(obj, "title", e.title)
            putStringOrNull(obj, "url", e.url)

            putStringOrNull(obj, "folder", e.folder)

            putStringOrNull(obj, "username", e.username)

            if (pw == null) {
                obj.put("password", org.json.JSONObject.NULL)
            } else {
                obj.put("password", pw)
            }

            obj.put("hasCredentials", hasCreds)

            links.put(obj)
        }

        val root = org.json.JSONObject().apply {
            put("app", "Talrotro Hub")
            // Import never reads this object's app or version fields. It only looks for a links or
            // items array.
            put("version", 2)
            put("links", links)
        }
        return root.toString(2)
    }

    data class ImportResult(
        val added: Int,
        val skipped: Int,
        val error: String?
    )

    private data class ImportItem(
        val url: String,
        val title: String?,
        val folder: String?,
        val username: String?,
        val password: String?
    )

    private fun putStringOrNull(obj: org.json.JSONObject, key: String, value: String?) {
        val v = normalizeNullString(value)
        if (v == null) obj.put(key, org.json.JSONObject.NULL) else obj.put(key, v)
    }

    private fun normalizeNullString(raw: String?): String? {
        val s = raw?.trim() ?: return null
        if (s.isEmpty()) return null
        // Example: "  NULL " becomes null. A title saved as the literal text null is therefore
        // exported and imported as absent.
        if (s.equals("null", ignoreCase = true)) return null
        return s
    }

    private fun cleanCred(s: String?): String? = normalizeNullString(s)

    suspend fun importJson(raw: String, onlyNewUrls: Boolean = false): ImportResult {
        val text = raw.trim()
        if (text.isEmpty()) return ImportResult(0, 0, "Prázdný vstup")

        val items = mutableListOf<ImportItem>()
        var parsedAsJson = false

        // A malformed JSON document throws here and falls through to the line-based import below.
        try {
            if (text.startsWith("{")) {
                val root = org.json.JSONObject(text)
                val arr = when {
                    root.has("links") -> root.getJSONArray("links")
                    root.has("items") -> root.getJSONArray("items")
                    else -> org.json.JSONArray()
                }
                parseArrayInto(items, arr)
                parsedAsJson = true
            } else if (text.startsWith("[")) {
                val arr = org.json.JSONArray(text)
                parseArrayInto(items, arr)
                parsedAsJson = true
            } else {
                // fallback: line-based URL import (works even if file has no JSON)
                parsedAsJson = false
            }
        } catch (_: Exception) {
            parsedAsJson = false
        }

        // Pokud to nebyl JSON nebo items zůstaly prázdné, ber každý neprázdný řádek jako URL
        if (!parsedAsJson || items.isEmpty()) {
            val lines = text
                .lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }

            for (line in lines) {
                items.add(ImportItem(url = line, title = null, folder = null, username = null, password = null))
            }
        }

        // Každá položka se importuje jako nový odkaz.
        var added = 0
        var skipped = 0

        for (item in items) {
            val u = item.url
            val t = item.title ?: ""
            // Sync adds only links whose normalized URL is not stored here yet.
            if (onlyNewUrls && UrlUtil.normalizeUrl(u)?.let { dao.getByUrl(it).isNotEmpty() } == true) continue
            val ok = upsert(
                id = -1L,
                title = t,
                urlInput = u,
                folderInput = item.folder,
                usernameInput = item.username,
                passwordInput = item.password
            )
            // Each item is inserted as a new link even when it repeats a stored URL, unless
            // onlyNewUrls filtered it out.
            if (ok) added++ else skipped++
        }

        return ImportResult(added, skipped, null)
    }

    private fun parseArrayInto(out: MutableList<ImportItem>, arr: org.json.JSONArray) {
        for (i in 0 until arr.length()) {
            when (val v = arr.opt(i)) {
                is org.json.JSONObject -> {
                    // An object whose url is missing, blank or the text null is dropped.
                    val url = normalizeNullString(v.optString("url", ""))
                    if (url.isNullOrBlank()) continue

                    val title = readStringOrNull(v, "title") // nepovinné
                    val folder = readStringOrNull(v, "folder") // nepovinné
                    val username = readStringOrNull(v, "username")
                    val password = readStringOrNull(v, "password")

                    out.add(
                        ImportItem(
                            url = url,
                            title = title,
                            folder = folder,
                            username = cleanCred(username),
                            password = cleanCred(password)
                        )
                    )
                }
                is String -> {
                    // A bare string element is taken as a URL with no other fields. Numbers,
                    // nested arrays and other element types are ignored.
                    val url = normalizeNullString(v)
                    if (!url.isNullOrBlank()) {
                        out.add(ImportItem(url = url, title = null, folder = null, username = null, password = null))
                    }
                }
            }
        }
    }

    private fun readStringOrNull(obj: org.json.JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val raw = try {
            // Non-string values are converted to text, so a number 42 becomes "42".
            obj.get(key)?.takeIf { it != org.json.JSONObject.NULL }?.toString()
        } catch (_: Exception) {
            null
        }
        return normalizeNullString(raw)
    }

    // ------------------------------------------------------------
    // Sync: every device leaves its export as <device name>.json in the app's sync folder,
    // which the user shares between devices.
    // ------------------------------------------------------------

    private fun syncDir(ctx: Context): File? = ctx.getExternalFilesDir("sync")

    /** Keeps the newest export of another device as the last seen one; none found changes nothing. */
    fun scanLocalDb(ctx: Context) {
        // The filter leaves out this device's own export, which is named after Build.MODEL. Among
        // the rest, the newest by modification time wins. A missing directory or no files returns
        // without touching the stored preference.
        val newest = syncDir(ctx)
            ?.listFiles { f -> f.name.endsWith(".json") && f.name != "${Build.MODEL}.json" }
            ?.maxByOrNull { it.lastModified() } ?: return
        UiPrefs.setLastSeenDevice(ctx, newest.name.removeSuffix(".json"))
    }

    /**
     * Adds the last seen device's links that are missing here, then leaves this device's own export
     * for the other device (also when none was seen yet, so that two devices can start).
     */
    suspend fun syncWithLastSeenDevice(ctx: Context) {
        val dir = syncDir(ctx) ?: return
        val seen = UiPrefs.getLastSeenDevice(ctx)?.let { File(dir, "$it.json") }
        // Only URLs not stored here are added, so repeated syncs do not duplicate links.
        if (seen != null && seen.isFile) importJson(seen.readText(), onlyNewUrls = true)
        // Written after the import, so this device's export already includes the links it just
        // received.
        File(dir, "${Build.MODEL}.json").writeText(exportJson())
    }
}
