package com.ixvetix.field.data

/**
 * Entries built without an id all share id 1, and savedAt is stamped when the object is
 * constructed.
 */
data class RouteCacheEntity(
    val id: Int = 1,
    val payload: String,
    val savedAt: Long = System.currentTimeMillis()
)
