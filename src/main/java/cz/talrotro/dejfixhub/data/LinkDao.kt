package cz.talrotro.dejfixhub.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Data access object pro práci s odkazy v databázi.
 */
@Dao
interface LinkDao {

    /**
     * Room re-emits the list each time the links table changes.
     */
    @Query("SELECT * FROM links ORDER BY position ASC")
    fun observeAll(): Flow<List<LinkEntity>>

    @Query("SELECT * FROM links WHERE id = :id")
    suspend fun getById(id: Long): LinkEntity?

    // Vrací ID všech odkazů seřazená podle pozice
    @Query("SELECT id FROM links ORDER BY position ASC")
    suspend fun getAllIdsOrdered(): List<Long>

    // Nejvyšší použitá pozice, null v prázdné tabulce
    @Query("SELECT MAX(position) FROM links")
    suspend fun getMaxPosition(): Int?

    /**
     * REPLACE deletes any row with the same id before inserting. With id 0, a new id is generated
     * and returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: LinkEntity): Long

    @Update
    suspend fun update(item: LinkEntity)

    // Odkazy s danou (normalizovanou) URL, pro kontrolu duplicit
    @Query("SELECT * FROM links WHERE url = :url")
    suspend fun getByUrl(url: String): List<LinkEntity>

    // Přejmenuje složku; null složku odebere a její odkazy zůstanou bez složky
    @Query("UPDATE links SET folder = :newFolder, updatedAt = :ts WHERE folder = :folder")
    suspend fun renameFolder(folder: String, newFolder: String?, ts: Long = System.currentTimeMillis())

    @Query("DELETE FROM links WHERE id = :id")
    suspend fun deleteById(id: Long)

    // Nastaví pozici záznamu a čas poslední změny
    @Query("UPDATE links SET position = :pos, updatedAt = :ts WHERE id = :id")
    suspend fun updatePosition(id: Long, pos: Int, ts: Long = System.currentTimeMillis())

    /**
     * Najde nejnovější odkaz pro danou doménu.
     */
    @Query("SELECT * FROM links WHERE domain = :domain ORDER BY "
            + "CASE WHEN updatedAt != createdAt THEN updatedAt ELSE createdAt END DESC LIMIT 1")
    /**
     * Both CASE branches give the updatedAt value, so the newest update wins. The domain must
     * match exactly and case-sensitively, and NULL domains never match.
     */
    suspend fun getLatestByDomain(domain: String): LinkEntity?
}
