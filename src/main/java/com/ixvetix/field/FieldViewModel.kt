/*
 * Turns repository data and user actions into observable state for a field-visit screen.
 * Repository flows become shared StateFlows, and the remaining state lives in private
 * MutableStateFlows that are exposed read-only. Actions that change data (login, route start and
 * end, visit updates, materials, photos, retry) go through launchRequest. That helper runs only
 * one action at a time using the busy flag and turns failures into a message. Lookup loaders for
 * visit details, history, provinces and districts skip the busy gate and report errors through the
 * same message state. HTTP error bodies are read for a JSON "error" field by serverMessage.
 */
package com.ixvetix.field

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.ixvetix.field.data.DistrictDto
import com.ixvetix.field.data.FieldRepository
import com.ixvetix.field.data.MaterialDto
import com.ixvetix.field.data.MaterialUsageDto
import com.ixvetix.field.data.MaterialUsageRequest
import com.ixvetix.field.data.RouteDto
import com.ixvetix.field.data.VisitPhotoDto
import com.ixvetix.field.data.VisitStopDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

class FieldViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FieldRepository(application)

    /**
     * Each repository flow is collected only while the UI observes it, and stays active for 5
     * seconds after the last observer leaves; the given initial value is shown until the first
     * emission.
     */
    val route: StateFlow<RouteDto?> = repository.route.stateInViewModel(initialValue = null)
    val materials: StateFlow<List<MaterialDto>> = repository.materials.stateInViewModel(initialValue = emptyList())
    val pendingCount: StateFlow<Int> = repository.pendingCount.stateInViewModel(initialValue = 0)
    val failedCount: StateFlow<Int> = repository.failedCount.stateInViewModel(initialValue = 0)

    /**
     * Written only by init, login and logout.
     */
    private val authenticatedState = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = authenticatedState.asStateFlow()

    /**
     * Stays false until hasSession returns, so before then a false authenticated value is only the
     * initial value.
     */
    private val sessionCheckedState = MutableStateFlow(false)
    val sessionChecked: StateFlow<Boolean> = sessionCheckedState.asStateFlow()

    /**
     * True while a launchRequest action runs; while it is set, further launchRequest calls are
     * dropped.
     */
    private val busyState = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = busyState.asStateFlow()

    /**
     * Null means nothing to show; set by actions and loaders, and cleared by dismissMessage, by
     * each launchRequest start and by a successful history load.
     */
    private val messageState = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = messageState.asStateFlow()

    /**
     * Keyed by routeItemId; entries build up per stop and are never removed here.
     */
    private val photosState = MutableStateFlow<Map<Int, List<VisitPhotoDto>>>(emptyMap())
    val photos: StateFlow<Map<Int, List<VisitPhotoDto>>> = photosState.asStateFlow()

    private val visitMaterialState = MutableStateFlow<Map<Int, List<MaterialUsageDto>>>(emptyMap())
    val visitMaterials: StateFlow<Map<Int, List<MaterialUsageDto>>> = visitMaterialState.asStateFlow()

    /**
     * This list and the province and district lists are replaced whole on success and keep their
     * previous contents on failure.
     */
    private val historyState = MutableStateFlow<List<VisitStopDto>>(emptyList())
    val history: StateFlow<List<VisitStopDto>> = historyState.asStateFlow()

    private val provincesState = MutableStateFlow<List<String>>(emptyList())
    val provinces: StateFlow<List<String>> = provincesState.asStateFlow()

    private val districtsState = MutableStateFlow<List<DistrictDto>>(emptyList())
    val districts: StateFlow<List<DistrictDto>> = districtsState.asStateFlow()

    init {
        viewModelScope.launch {
            authenticatedState.value = repository.hasSession()
            sessionCheckedState.value = true
            // refresh goes through launchRequest, so it is dropped if another action, such as a
            // login, is already busy at this point.
            if (authenticatedState.value) refresh()
        }
    }

    fun login(username: String, password: String) = launchRequest {
        repository.login(username, password)
        // Set only after repository.login returns; a thrown error skips this and leaves the flag
        // unchanged.
        authenticatedState.value = true
        messageState.value = "Oturum açıldı."
    }

    fun logout() = launchRequest {
        repository.logout()
        authenticatedState.value = false
        messageState.value = "Oturum kapatıldı."
    }

    fun refresh() = launchRequest {
        // Sequential: if refreshRoute throws, materials are not refreshed and the success message
        // is not set.
        repository.refreshRoute()
        repository.refreshMaterials()
        messageState.value = "Rota ve stok bilgileri güncellendi."
    }

    fun startRoute(routeId: Int, odometerKm: Int) = launchRequest {
        repository.startRoute(routeId, odometerKm)
        messageState.value = "Rota başlatma kaydı kuyruğa eklendi."
    }

    fun endRoute(routeId: Int, odometerKm: Int) = launchRequest {
        repository.endRoute(routeId, odometerKm)
        messageState.value = "Rota kapanış kaydı kuyruğa eklendi."
    }

    fun updateVisit(
        stop: VisitStopDto,
        status: String,
        note: String,
        latitude: Double?,
        longitude: Double?,
    ) = launchRequest {
        repository.updateVisit(stop, status, note, latitude, longitude)
        messageState.value = "Ziyaret durumu cihaza kaydedildi; bağlantı kurulunca eşitlenecek."
    }

    fun addMaterial(routeItemId: Int, request: MaterialUsageRequest) = launchRequest {
        repository.addMaterial(routeItemId, request)
        messageState.value = "Malzeme kullanımı çevrimdışı kuyruğa eklendi."
    }

    fun addPhoto(routeItemId: Int, uri: Uri, photoType: String) = launchRequest {
        repository.addPhoto(routeItemId, uri, photoType)
        messageState.value = "Fotoğraf güvenli yerel kuyruğa eklendi."
    }

    /**
     * Not gated by busy, so it can run alongside an action or another load; exceptions other than
     * the two caught types leave the coroutine uncaught.
     */
    fun loadVisitDetails(stop: VisitStopDto) {
        viewModelScope.launch {
            try {
                // Adding a pair replaces any earlier entry for the same routeItemId. Photos are
                // stored before materials load, so a later materials failure still keeps them.
                // Each map is read after its load returns, so a load for another stop keeps its entry.
                val photos = repository.loadVisitPhotos(stop.routeItemId)
                photosState.value = photosState.value + (stop.routeItemId to photos)
                val materials = repository.loadVisitMaterials(stop.routeItemId)
                visitMaterialState.value = visitMaterialState.value + (stop.routeItemId to materials)
            } catch (e: IOException) {
                messageState.value = "Ziyaret geçmişi çevrimdışıyken yüklenemedi; kayıtlı rota kullanılabilir."
            } catch (error: HttpException) {
                messageState.value = error.serverMessage()
            }
        }
    }

    fun loadHistory(date: String) {
        viewModelScope.launch {
            try {
                // Calls the API directly rather than a repository method, so nothing is queued or
                // cached when offline.
                val response = repository.api().visits(date)
                historyState.value = response.visits
                // Clears any earlier message once the list has arrived.
                messageState.value = null
            } catch (e: IOException) {
                messageState.value = "Geçmiş ziyaretler çevrimdışıyken alınamıyor."
            } catch (error: HttpException) {
                messageState.value = error.serverMessage()
            }
        }
    }

    fun loadProvinces() {
        viewModelScope.launch {
            try {
                provincesState.value = repository.api().provinces().provinces
            } catch (e: IOException) {
                messageState.value = "İl listesi çevrimdışıyken alınamıyor."
            } catch (error: HttpException) {
                messageState.value = error.serverMessage()
            }
        }
    }

    fun loadDistricts(province: String) {
        viewModelScope.launch {
            try {
                // If this fails, the districts of the previously chosen province remain in the
                // list.
                districtsState.value = repository.api().districts(province).districts
            } catch (e: IOException) {
                messageState.value = "İlçe listesi çevrimdışıyken alınamıyor."
            } catch (error: HttpException) {
                messageState.value = error.serverMessage()
            }
        }
    }

    fun retryFailed() = launchRequest {
        repository.retryFailed()
        messageState.value = "Başarısız kayıtlar yeniden kuyruğa alındı."
    }

    fun dismissMessage() {
        messageState.value = null
    }

    // Runs one request at a time; calls made while another is running are ignored.
    private fun launchRequest(action: suspend () -> Unit) {
        // viewModelScope dispatches on Main.immediate, so a call from the main thread sets busy
        // before launch returns, and a second tap then returns here.
        if (busyState.value) return
        viewModelScope.launch {
            busyState.value = true
            // Clears a stale message so that whatever is shown afterwards comes from this action.
            messageState.value = null
            try {
                action()
            } catch (e: IOException) {
                messageState.value = "Bağlantı kurulamadı. Değişiklikler çevrimdışı kuyrukta tutulur."
            } catch (error: HttpException) {
                messageState.value = error.serverMessage()
            } catch (error: IllegalArgumentException) {
                messageState.value = error.message ?: "Girilen bilgileri kontrol edin."
            } catch (error: IllegalStateException) {
                messageState.value = error.message ?: "İşlem tamamlanamadı."
            } finally {
                // Runs on every exit, including cancellation or an uncaught exception, so busy
                // cannot stay stuck true.
                busyState.value = false
            }
        }
    }

    /**
     * Example: the body {"error":"X"} gives "X". The body [] makes asJsonObject throw
     * IllegalStateException, and {"error":null} makes asString throw
     * UnsupportedOperationException. Both fall back to the HTTP-code text, for instance with 409.
     */
    private fun HttpException.serverMessage(): String {
        val body = response()?.errorBody()?.string()
        val parsed = body?.takeIf { it.isNotBlank() }?.let {
            try {
                JsonParser.parseString(it).asJsonObject.get("error")?.asString
            } catch (e: JsonParseException) {
                null
            } catch (e: IllegalStateException) {
                null
            } catch (e: UnsupportedOperationException) {
                null
            }
        }
        // A blank "error" value also falls back to the status-code message.
        return parsed?.takeIf { it.isNotBlank() } ?: "Sunucu isteği reddetti (HTTP ${code()})."
    }

    /**
     * Shares the upstream in viewModelScope, so collection stops when the ViewModel is cleared.
     */
    private fun <T> Flow<T>.stateInViewModel(initialValue: T): StateFlow<T> =
        stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initialValue)
}
