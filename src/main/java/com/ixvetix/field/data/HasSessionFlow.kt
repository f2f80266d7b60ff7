/*
 * Turns a flow of preferences into a Boolean session flow; each collect call collects upstream
 * through a new HasSessionCollector.
 */
package com.ixvetix.field.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HasSessionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasSessionCollector(collector))
    }
}
