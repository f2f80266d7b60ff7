/*
 * A Room database over both caches and the action queue. It is built lazily on first use and
 * shared through get.
 */
package com.ixvetix.field.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [RouteCacheEntity::class, MaterialsCacheEntity::class, QueuedActionEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class FieldDatabase : RoomDatabase() {
    abstract fun fieldDao(): FieldDao

    companion object {
        @Volatile
        private var instance: FieldDatabase? = null

        /**
         * The volatile read skips the lock once the database exists. The second check inside
         * synchronized keeps two threads from both building one. The application context is used
         * so that no Activity is retained.
         */
        fun get(context: Context): FieldDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                FieldDatabase::class.java,
                "servis-rota-field.db",
            ).build().also { instance = it }
        }
    }
}
