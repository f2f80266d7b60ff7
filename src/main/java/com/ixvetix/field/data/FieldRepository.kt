/*
 * Keeps an offline copy of the field worker's route and material list as JSON rows in a local
 * database, and exposes them as flows for the screens. Each field action first updates the cached
 * JSON so the screens change at once. It is then stored as a queued action with a fresh
 * idempotency key. Every enqueue schedules a unique sync job that needs a network connection. The
 * sync side reads pending actions through the helper methods, then deletes them, marks them failed
 * or removes their photo files.
 */
package com.ixvetix.field.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.ixvetix.field.worker.SyncWorker
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.round
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class FieldRepository(context: Context) {
    private val appContext = context.applicationContext
    private val dao = FieldDatabase.get(appContext).fieldDao()
    private val api = ApiClient.create(appContext)
    internal val gson = ApiClient.gson

    /**
     * Each cached row is parsed on emission; no row maps to null, and an unreadable payload
     * surfaces as the IllegalStateException from parseRoute inside the flow.
     */
    val route: Flow<RouteDto?> = dao.observeRoute().map { cache -> cache?.let(::parseRoute) }
    /**
     * A missing cache yields an empty list; a parse error here is not wrapped the way parseRoute
     * wraps it.
     */
    val materials: Flow<List<MaterialDto>> = dao.observeMaterials().map { cache ->
        cache?.let { gson.fromJson(it.payload, MaterialsEnvelope::class.java).materials } ?: emptyList()
    }
    val pendingCount: Flow<Int> = dao.observePendingCount()
    val failedCount: Flow<Int> = dao.observeFailedCount()

    /**
     * Takes only the first emitted value, so the answer reflects the stored session at call time.
     */
    suspend fun hasSession(): Boolean = HasSessionFlow(appContext.fieldDataStore.data).first()

    /**
     * The username is trimmed but the password is sent as typed.
     */
    suspend fun login(username: String, password: String) {
        val response = api.login(LoginRequest(username.trim(), password))
        // The token is stored before both refreshes, so if either refresh throws, the session
        // stays saved and the exception reaches the caller.
        appContext.fieldDataStore.edit { saveAccessToken(it, response) }
        refreshRoute()
        refreshMaterials()
    }

    // Logging out is refused while queued field actions are still waiting to be sent.
    suspend fun logout() {
        if (dao.actionCount() > 0) error("Bekleyen saha kayıtları gönderilmeden çıkış yapılamaz.")
        // The server logout runs before any local state is cleared; if it throws, the token and
        // caches stay as they were.
        api.logout()
        appContext.fieldDataStore.edit { clearAccessToken(it) }
        dao.clearRoute()
        dao.clearMaterials()
        // Failed actions and their photo files are dropped with the session, so a later sign-in
        // cannot retry them under another user's session.
        dao.failedActions().forEach { clearActionFile(it); dao.deleteAction(it.id) }
    }

    suspend fun refreshRoute(): RouteDto? {
        val route = api.myRoute().route
        // A null route from the server clears the cache, so the route flow emits null.
        if (route != null) saveRoute(route) else dao.clearRoute()
        return route
    }

    suspend fun refreshMaterials(): List<MaterialDto> {
        val materials = api.materials().materials
        // Wrapped in MaterialsEnvelope so the stored shape matches what the materials flow and
        // updateCachedStock parse back.
        dao.saveMaterials(MaterialsCacheEntity(payload = gson.toJson(MaterialsEnvelope(materials))))
        return materials
    }

    suspend fun loadVisitMaterials(routeItemId: Int) = api.visitMaterials(routeItemId).materials

    suspend fun loadVisitPhotos(routeItemId: Int) = api.visitPhotos(routeItemId).photos

    suspend fun updateVisit(
        stop: VisitStopDto,
        status: String,
        note: String,
        latitude: Double?,
        longitude: Double?,
    ) {
        // Missing coordinates become empty strings; the same trimmed note is sent and written into
        // the cached stop.
        val request = VisitUpdateRequest(status, note.trim(), latitude?.toString() ?: "", longitude?.toString() ?: "")
        // The cache is patched only when a route is cached, but the action below is queued in
        // every case.
        dao.getRoute()?.let(::parseRoute)?.let { current ->
            val updatedStops = current.stops.map {
                if (it.routeItemId == stop.routeItemId) it.copy(
                    status = status,
                    completed = status.isCompleted(),
                    inProgress = status == "DEVAM",
                    visitNote = request.note,
                    visitedAt = if (status == "TAMAM" || status == "ZIYARET_EDILDI") it.visitedAt ?: LocalDateTime.now().toString() else it.visitedAt,
                ) else it
            }
            // Progress is recomputed from the patched stops, e.g. 3 completed of 7 gives
            // round(42.857) = 43 percent.
            saveRoute(current.copy(progress = updatedStops.progress(), stops = updatedStops))
        }
        enqueue(QueuedActionEntity(kind = "VISIT_STATUS", routeItemId = stop.routeItemId, routeId = null, payload = gson.toJson(request), idempotencyKey = UUID.randomUUID().toString()))
    }

    suspend fun startRoute(routeId: Int, odometerKm: Int) {
        // The cached odometer changes only when the cached route has this id; the ROUTE_START
        // action is queued either way.
        dao.getRoute()?.let(::parseRoute)?.takeIf { it.id == routeId }?.let { saveRoute(it.copy(odometer = it.odometer.copy(startKm = odometerKm))) }
        enqueue(QueuedActionEntity(kind = "ROUTE_START", routeItemId = null, routeId = routeId, payload = gson.toJson(OdometerRequest(odometerKm)), idempotencyKey = UUID.randomUUID().toString()))
    }

    suspend fun endRoute(routeId: Int, odometerKm: Int) {
        dao.getRoute()?.let(::parseRoute)?.takeIf { it.id == routeId }?.let { saveRoute(it.copy(odometer = it.odometer.copy(endKm = odometerKm))) }
        enqueue(QueuedActionEntity(kind = "ROUTE_END", routeItemId = null, routeId = routeId, payload = gson.toJson(OdometerRequest(odometerKm)), idempotencyKey = UUID.randomUUID().toString()))
    }

    suspend fun addMaterial(routeItemId: Int, request: MaterialUsageRequest) {
        // If the stock check throws, nothing is queued; with no material cache at all, the check
        // returns and the action is still queued.
        updateCachedStock(request)
        enqueue(QueuedActionEntity(kind = "MATERIAL", routeItemId = routeItemId, routeId = null, payload = gson.toJson(request), idempotencyKey = UUID.randomUUID().toString()))
    }

    // Copies the picked image into app storage so the queued upload survives until sync.
    suspend fun addPhoto(routeItemId: Int, uri: Uri, photoType: String) {
        // A type the resolver cannot report is treated as JPEG.
        val mimeType = appContext.contentResolver.getType(uri) ?: "image/jpeg"
        val extension = when (mimeType) {
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "image/webp" -> ".webp"
            else -> throw IllegalArgumentException("Yalnız JPEG, PNG veya WebP fotoğrafları eklenebilir.")
        }
        val directory = File(appContext.filesDir, "queued-photos").apply {
            if (!exists() && !mkdirs()) throw IOException("Fotoğraf kuyruğu için yerel klasör oluşturulamadı.")
        }
        // A random name keeps several queued photos from overwriting each other.
        val file = File(directory, "${UUID.randomUUID()}$extension")
        appContext.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IOException("Seçilen fotoğraf okunamadı.")
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        // Empty files are rejected too; the lazy message block deletes the copied file before
        // IllegalArgumentException is thrown.
        require(file.length() in 1..5_000_000L) {
            file.delete()
            "Fotoğraf 5 MB sınırını aşmamalıdır."
        }
        // The payload is empty because the file path and photoType carry the upload data.
        enqueue(QueuedActionEntity(kind = "PHOTO", routeItemId = routeItemId, routeId = null, payload = "", idempotencyKey = UUID.randomUUID().toString(), filePath = file.absolutePath, photoType = photoType))
    }

    /**
     * Failed actions are put back for sending, and a new sync job is scheduled for them.
     */
    suspend fun retryFailed() { dao.retryFailedActions(); scheduleSync() }

    suspend fun saveServerRoute(route: RouteDto) = saveRoute(route)
    suspend fun pendingActions() = dao.pendingActions()
    suspend fun deleteAction(id: Long) { dao.deleteAction(id) }
    suspend fun markActionFailed(id: Long, message: String) { dao.markFailed(id, message) }
    /**
     * Actions without a file path are left alone.
     */
    suspend fun clearActionFile(action: QueuedActionEntity) { action.filePath?.let { File(it).delete() } }
    suspend fun api() = api
    suspend fun markFailed(id: Long, message: String) { dao.markFailed(id, message) }

    private suspend fun enqueue(action: QueuedActionEntity) {
        // The row is written before scheduling, so the worker can find it when it runs.
        dao.addAction(action)
        scheduleSync()
    }

    private fun scheduleSync() {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // APPEND_OR_REPLACE chains this run after an existing job of the same name, or replaces
        // that chain if it has failed or was cancelled.
        WorkManager.getInstance(appContext).enqueueUniqueWork(SyncWorker.WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    private suspend fun saveRoute(route: RouteDto) {
        dao.saveRoute(RouteCacheEntity(payload = gson.toJson(route)))
    }

    // Deducts the used quantity from the offline material cache before the action is queued.
    private suspend fun updateCachedStock(request: MaterialUsageRequest) {
        val cache = dao.getMaterials() ?: return
        val materials = try {
            gson.fromJson(cache.payload, MaterialsEnvelope::class.java).materials
        } catch (exception: JsonParseException) {
            throw IllegalStateException("Yerel malzeme listesi okunamadı.", exception)
        }
        // Accepts a decimal comma, e.g. "2,5" becomes 2.5.
        val quantity = request.quantity.replace(',', '.').toDoubleOrNull()
            ?: throw IllegalArgumentException("Malzeme miktarı geçersiz.")
        val material = materials.firstOrNull { it.id == request.materialId }
            ?: throw IllegalArgumentException("Malzeme çevrimdışı listede bulunamadı.")
        val stock = material.stocks.firstOrNull { it.locationId == request.locationId }
            ?: throw IllegalArgumentException("Bu stok konumu çevrimdışı listede yok.")
        // With 3.0 in stock and 2.5 requested, the cache keeps 0.5; 3.5 requested throws and
        // nothing is saved.
        if (stock.quantity < quantity) throw IllegalArgumentException("Çevrimdışı stok miktarı yetersiz.")
        val updated = materials.map { dto ->
            if (dto.id != request.materialId) dto else dto.copy(stocks = dto.stocks.map {
                if (it.locationId == request.locationId) it.copy(quantity = it.quantity - quantity) else it
            })
        }
        dao.saveMaterials(MaterialsCacheEntity(payload = gson.toJson(MaterialsEnvelope(updated))))
    }

    private fun parseRoute(cache: RouteCacheEntity): RouteDto =
        try {
            // A payload that Gson parses to null fails the !! with a NullPointerException, which
            // the catch below does not wrap.
            gson.fromJson(cache.payload, RouteDto::class.java)!!
        } catch (exception: JsonParseException) {
            throw IllegalStateException("Yerel rota bilgisi okunamadı.", exception)
        }

    private fun List<VisitStopDto>.progress(): ProgressDto {
        val completed = count { it.status.isCompleted() }
        // An empty stop list gives 0 instead of dividing by zero.
        val percent = if (isEmpty()) 0 else round(completed * 100.0 / size).toInt()
        return ProgressDto(completed, size, percent)
    }

    /**
     * DEVAM is not in this set, so an in-progress stop counts as not completed.
     */
    private fun String.isCompleted() =
        this in setOf("ZIYARET_EDILDI", "TAMAM", "TAMAMLANDI", "MUSTERI_ONAYI", "FATURALANDI", "TAHSIL_EDILDI")
}
