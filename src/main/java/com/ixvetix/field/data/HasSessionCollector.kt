/*
 * Maps each preferences snapshot to whether a non-blank access token is stored, and forwards that
 * Boolean downstream.
 */
package com.ixvetix.field.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class HasSessionCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(!value[ApiClient.accessTokenKey].isNullOrBlank())
    }
}
