/*
 * Provides one process-wide Room database over the links table at schema version 2. init stores
 * the application context in AppCtx and builds the database once, and get returns that instance or
 * builds one from AppCtx, so get depends on AppCtx having been set first. Opening a version-1 file
 * runs MIGRATION_1_2.
 */
package cz.talrotro.dejfixhub.data

import android.app.Application
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import cz.talrotro.dejfixhub.util.AppCtx

/**
 * Hlavní Room databáze aplikace.
 * Součástí držíme jednoduchou singleton inicializaci. Migrace přidává sloupce folder a domain pro LinkEntity.
 */
@Database(entities = [LinkEntity::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun linkDao(): LinkDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun init(app: Application) {
            // A repeated call returns here, which keeps the first instance and context.
            if (instance != null) return
            AppCtx.set(app.applicationContext)
            instance = build(app.applicationContext)
        }

        fun get(): AppDatabase {
            return instance ?: run {
                instance = build(AppCtx.get())
                instance!!
            }
        }

        private fun build(ctx: Context): AppDatabase {
            return Room.databaseBuilder(
                ctx,
                AppDatabase::class.java,
                "dejfixhub.db"
            )
            .addMigrations(MIGRATION_1_2)
            .build()
        }

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Added columns have no default, so existing rows get NULL folder and domain,
                // which fits the nullable fields of LinkEntity.
                db.execSQL("ALTER TABLE links ADD COLUMN folder TEXT")
                db.execSQL("ALTER TABLE links ADD COLUMN domain TEXT")
            }
        }
    }
}
