package com.ixvetix.field.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entries built without an id all share id 0, and savedAt is stamped when the object is
 * constructed.
 */
@Entity(tableName = "route_cache")
data class RouteCacheEntity(
    @PrimaryKey val id: Int = 0,
    val payload: String,
    val savedAt: Long = System.currentTimeMillis()
)
