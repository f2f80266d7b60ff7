package com.ixvetix.field.worker

import androidx.work.ListenableWorker

import com.ixvetix.field.data.FieldRepository

/**
 * Records the failure first; Result.failure() tells WorkManager not to retry.
 */
private suspend fun fail(repository: FieldRepository, id: Long, message: String): ListenableWorker.Result {
    repository.markFailed(id, message)
    return ListenableWorker.Result.failure()
}
