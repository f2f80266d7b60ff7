package com.ixvetix.field.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Single-row cache (id=0) of the materials catalog, stored as a JSON payload. */
@Entity(tableName = "materials_cache")
data class MaterialsCacheEntity(
    @PrimaryKey val id: Int = 0,
    val payload: String,
    val savedAt: Long = System.currentTimeMillis(),
)
