package com.ixvetix.field.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.gson.JsonParseException
import com.ixvetix.field.data.ApiClient
import com.ixvetix.field.data.FieldRepository
import com.ixvetix.field.data.MaterialUsageRequest
import com.ixvetix.field.data.OdometerRequest
import com.ixvetix.field.data.VisitUpdateRequest
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Background worker that sends the locally queued field actions to the server one at a time, in
 * the order the repository returns them, and then reloads the route and the materials.
 */
class SyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    /**
     * The first action that cannot be sent ends the run at once. Its outcome decides the work
     * result: a retryable error leaves that action and every later one queued, while a permanent
     * error marks the action failed and returns failure.
     */
    override suspend fun doWork(): Result {
        val repository = FieldRepository(applicationContext)
        val api = repository.api()
        val gson = ApiClient.gson

        // Each action is read with its kind and its identifiers, and its JSON payload is decoded
        // into the request type that its kind expects.
        for (action in repository.pendingActions()) {
            try {
                when (action.kind) {
                    "ROUTE_START" -> {
                        // When an action has no route id, it cannot ever be sent. It is marked
                        // failed with a message, and the whole run stops with failure.
                        val id = action.routeId ?: return fail(repository, action.id, "Rota kimliği bulunamadı.")
                        val body = gson.fromJson(action.payload, OdometerRequest::class.java)
                        // If the server sends back the updated route, it is stored locally so the
                        // local copy matches the server. If the response has no route, nothing is
                        // stored.
                        api.startRoute(id, body).route?.let { repository.saveServerRoute(it) }
                    }

                    "ROUTE_END" -> {
                        val id = action.routeId ?: return fail(repository, action.id, "Rota kimliği bulunamadı.")
                        val body = gson.fromJson(action.payload, OdometerRequest::class.java)
                        api.endRoute(id, body).route?.let { repository.saveServerRoute(it) }
                    }

                    "VISIT_STATUS" -> {
                        val id = action.routeItemId ?: return fail(repository, action.id, "Rota durağı bulunamadı.")
                        val body = gson.fromJson(action.payload, VisitUpdateRequest::class.java)
                        api.updateVisit(id, body).route?.let { repository.saveServerRoute(it) }
                    }

                    "MATERIAL" -> {
                        val id = action.routeItemId ?: return fail(repository, action.id, "Rota durağı bulunamadı.")
                        val body = gson.fromJson(action.payload, MaterialUsageRequest::class.java)
                        // The action's idempotency key is sent with the request. If the action is
                        // resent after a retry, it carries the same key.
                        api.addVisitMaterial(id, action.idempotencyKey, body)
                    }

                    "PHOTO" -> {
                        val id = action.routeItemId ?: return fail(repository, action.id, "Rota durağı bulunamadı.")
                        val type = action.photoType ?: return fail(repository, action.id, "Fotoğraf türü bulunamadı.")
                        val path = action.filePath ?: return fail(repository, action.id, "Gönderilecek fotoğraf dosyası bulunamadı.")
                        val file = File(path)
                        // The file may have been deleted or made unreadable since the action was
                        // queued. This is a permanent failure, not a retry.
                        if (!file.isFile || !file.canRead()) {
                            return fail(repository, action.id, "Bekleyen fotoğraf dosyası artık okunamıyor.")
                        }
                        // The MIME type comes from the lower-cased file extension. For example,
                        // "IMG_1.PNG" gives "image/png", and "jpg", "heic" or no extension all
                        // give "image/jpeg".
                        val mimeType = when (file.extension.lowercase()) {
                            "png" -> "image/png"
                            "webp" -> "image/webp"
                            else -> "image/jpeg"
                        }
                        val photo = MultipartBody.Part.createFormData(
                            "photo",
                            file.name,
                            file.asRequestBody(mimeType.toMediaType()),
                        )
                        val photoType = type.toRequestBody("text/plain".toMediaType())
                        api.uploadVisitPhoto(id, action.idempotencyKey, photo, photoType)
                        // The local file is cleared only after the upload call returns without
                        // throwing. A failed upload keeps the file for the next attempt.
                        repository.clearActionFile(action)
                    }

                    else -> return fail(repository, action.id, "Desteklenmeyen bekleyen işlem: ${action.kind}")
                }
                // The action is removed only once its branch has finished without an exception, so
                // anything thrown above leaves it queued.
                repository.deleteAction(action.id)
            } catch (_: IOException) {
                // Network or I/O errors are treated as temporary. The action stays queued and is
                // sent again on the next run.
                return Result.retry()
            } catch (e: HttpException) {
                // The server's error body is used as the message if it is not blank. Otherwise a
                // message is built from the code, for example "HTTP 422".
                val message = e.response()?.errorBody()?.string()?.takeIf(String::isNotBlank)
                    ?: "Sunucu HTTP ${e.code()} yanıtı verdi."
                // Client errors are permanent for this action; anything else is retried later.
                return if (e.code() in 400..499) fail(repository, action.id, message) else Result.retry()
            } catch (e: JsonParseException) {
                // A payload that cannot be decoded will never decode, so the action is marked
                // failed rather than retried.
                return fail(repository, action.id, "Bekleyen kayıt çözümlenemedi: ${e.message}")
            }
        }

        // The route and materials are refreshed only after every queued action has been sent and
        // deleted. Any early return above skips this step.
        return try {
            repository.refreshRoute()
            repository.refreshMaterials()
            Result.success()
        } catch (_: IOException) {
            Result.retry()
        } catch (e: HttpException) {
            if (e.code() in 400..499) Result.failure() else Result.retry()
        }
    }

    /**
     * The failure is recorded on the IO dispatcher, and failure is then returned as the work
     * result.
     */
    private suspend fun fail(repository: FieldRepository, id: Long, message: String): Result =
        withContext(Dispatchers.IO) {
            repository.markActionFailed(id, message)
            Result.failure()
        }

    companion object {
        const val WORK_NAME = "servis-rota-field-sync"
    }
}

private suspend fun fail(repository: FieldRepository, id: Long, message: String): ListenableWorker.Result {
    repository.markFailed(id, message)
    return ListenableWorker.Result.failure()
}
