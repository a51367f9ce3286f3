/*
 * Defines the Room database over six entity tables and hands out one shared instance through
 * getInstance, which builds it on first use. The DAO accessors are how other code reaches the
 * tables, and Converters lets Room store PlaylistType as text. The schema is at version 6, and the
 * migrations are chained so a version 2 file is stepped forward one version at a time, each step
 * adding a table or columns.
 */
package com.custom.iptvplayer.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.custom.iptvplayer.data.local.dao.ChannelDao
import com.custom.iptvplayer.data.local.dao.EpgDao
import com.custom.iptvplayer.data.local.dao.HistoryDao
import com.custom.iptvplayer.data.local.dao.PlaylistDao
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.model.HiddenCategory
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.WatchHistory

@Database(
    entities = [
        Playlist::class, Channel::class, Category::class,
        EpgProgram::class, WatchHistory::class, HiddenCategory::class,
    ],
    version = 6,
    exportSchema = true,
)
/**
 * Registered database-wide, so every entity field or DAO parameter of type PlaylistType goes
 * through Converters.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun playlistDao(): PlaylistDao
    abstract fun channelDao(): ChannelDao
    abstract fun epgDao(): EpgDao
    abstract fun historyDao(): HistoryDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the outer read skips the lock once the database exists, and the
         * second check inside synchronized stops two threads that both saw null from building two
         * databases. applicationContext keeps the singleton from holding an Activity.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "iptv_player.db",
                ).addMigrations(MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                    // Only as a last resort: if a migration is missing, drop &
                    // rebuild rather than crash. This wipes local data, so every
                    // new column still needs a real Migration above.
                    .fallbackToDestructiveMigration()
                    .build().also { INSTANCE = it }
            }

        /** 2 → 3: add the WatchHistory table. Preserves every existing row. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The columns, nullability and primary key must match what Room derives from the
                // WatchHistory entity, or Room's schema check after migrating fails; only logoUrl
                // may be null.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `watch_history` (" +
                        "`streamUrl` TEXT NOT NULL, " +
                        "`playlistId` INTEGER NOT NULL, " +
                        "`channelId` INTEGER NOT NULL, " +
                        "`streamId` TEXT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`logoUrl` TEXT, " +
                        "`categoryId` TEXT NOT NULL, " +
                        "`contentType` TEXT NOT NULL, " +
                        "`positionMs` INTEGER NOT NULL, " +
                        "`durationMs` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`streamUrl`))",
                )
            }
        }

        /** 3 → 4: add the Playlist.isEnabled flag (default on for existing rows). */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite can only add a NOT NULL column to a table that has rows if it has a
                // DEFAULT; 1 turns every existing playlist on.
                db.execSQL(
                    "ALTER TABLE `playlists` ADD COLUMN `isEnabled` INTEGER NOT NULL DEFAULT 1"
                )
            }
        }

        /** 4 → 5: add the hidden_categories table. Existing rows kept. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key over all three columns lets a category be hidden at most once
                // per playlist and type, which ChannelDao.hide relies on when it ignores
                // conflicts.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `hidden_categories` (" +
                        "`playlistId` INTEGER NOT NULL, " +
                        "`contentType` TEXT NOT NULL, " +
                        "`categoryId` TEXT NOT NULL, " +
                        "PRIMARY KEY(`playlistId`, `contentType`, `categoryId`))",
                )
            }
        }

        /** 5 → 6: add account info columns (expiration & max connections). */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // expiresAt may stay NULL when no expiry is known, while maxConnections is NOT
                // NULL and so needs the default 0 for existing rows.
                db.execSQL("ALTER TABLE `playlists` ADD COLUMN `expiresAt` INTEGER DEFAULT NULL")
                db.execSQL(
                    "ALTER TABLE `playlists` ADD COLUMN `maxConnections` INTEGER NOT NULL DEFAULT 0"
                )
            }
        }
    }
}
