/*
 * Turns a flow of cached route rows into decoded routes; each collect call collects upstream
 * through a new RouteCollector.
 */
package com.ixvetix.field.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RouteFlow(
    private val upstream: Flow<RouteCacheEntity?>,
    private val repository: FieldRepository,
) : Flow<RouteDto?> {
    override suspend fun collect(collector: FlowCollector<RouteDto?>) {
        upstream.collect(RouteCollector(collector, repository))
    }
}
