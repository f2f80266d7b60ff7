package com.ixvetix.field.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A queued action waiting to be sent; new rows start in status "PENDING". */
@Entity(tableName = "queued_actions")
data class QueuedActionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    val routeItemId: Int?,
    val routeId: Int?,
    val payload: String,
    val idempotencyKey: String,
    val filePath: String? = null,
    val photoType: String? = null,
    val status: String = "PENDING",
    val lastError: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis(),
)
