/*
 * Room access for single-row caches of the route and materials, both read at id 0, plus a queue of
 * offline actions. Saves replace rows, and the observe flows emit again after each change to their
 * tables. An action counts as pending under any status other than 'failed'. markFailed takes it
 * out of pendingActions and the counts, and retryFailedActions puts every failed row back to
 * 'pending'.
 */
package com.ixvetix.field.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FieldDao {
    @Query("SELECT * FROM route_cache WHERE id = 0")
    fun observeRoute(): Flow<RouteCacheEntity?>

    @Query("SELECT * FROM materials_cache WHERE id = 0")
    fun observeMaterials(): Flow<MaterialsCacheEntity?>

    @Query("SELECT COUNT(*) FROM queued_actions WHERE status != 'failed'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM queued_actions WHERE status = 'failed'")
    fun observeFailedCount(): Flow<Int>

    /**
     * REPLACE overwrites a row with the same key; observeRoute and getRoute only see a row whose
     * id is 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRoute(route: RouteCacheEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMaterials(materials: MaterialsCacheEntity)

    @Query("SELECT * FROM route_cache WHERE id = 0")
    suspend fun getRoute(): RouteCacheEntity?

    @Query("SELECT * FROM materials_cache WHERE id = 0")
    suspend fun getMaterials(): MaterialsCacheEntity?

    @Insert
    suspend fun addAction(action: QueuedActionEntity): Long

    /**
     * Sorted oldest first by createdAtMillis, so a replay follows the order the actions were
     * recorded.
     */
    @Query("SELECT * FROM queued_actions WHERE status != 'failed' ORDER BY createdAtMillis ASC")
    suspend fun pendingActions(): List<QueuedActionEntity>

    @Query("SELECT COUNT(*) FROM queued_actions WHERE status != 'failed'")
    suspend fun actionCount(): Int

    @Query("SELECT * FROM queued_actions WHERE status = 'failed'")
    suspend fun failedActions(): List<QueuedActionEntity>

    @Query("DELETE FROM queued_actions WHERE id = :id")
    suspend fun deleteAction(id: Long)

    @Query("UPDATE queued_actions SET status = 'failed', lastError = :message WHERE id = :id")
    suspend fun markFailed(id: Long, message: String)

    @Query("UPDATE queued_actions SET status = 'pending', lastError = NULL WHERE status = 'failed'")
    suspend fun retryFailedActions()

    @Query("DELETE FROM route_cache WHERE id = 0")
    suspend fun clearRoute()

    @Query("DELETE FROM materials_cache WHERE id = 0")
    suspend fun clearMaterials()
}
