/*
 * Decodes each cached route row's JSON payload into a RouteDto with the repository's Gson, and
 * emits null when there is no row.
 */
package com.ixvetix.field.data

import kotlinx.coroutines.flow.FlowCollector

internal class RouteCollector(
    private val collector: FlowCollector<RouteDto?>,
    private val repository: FieldRepository,
) : FlowCollector<RouteCacheEntity?> {
    override suspend fun emit(value: RouteCacheEntity?) {
        collector.emit(value?.let { repository.gson.fromJson(it.payload, RouteDto::class.java) })
    }
}
