/*
 * Defines one row of the links table: a saved link with title, URL, ordering position, optional
 * folder, domain and username, and a credentials flag; id 0 lets Room generate the key.
 */
package cz.talrotro.dejfixhub.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "links")
data class LinkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String,
    val url: String,
    val position: Int,
    // Volitelná složka pro logické seskupení v UI
    val folder: String? = null,
    // Volitelná doména odkazu
    val domain: String? = null,
    val username: String? = null,
    val hasCredentials: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
