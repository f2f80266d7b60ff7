/*
 * Turns a flow of cached materials rows into material lists; each collect call collects upstream
 * through a new MaterialsCollector that uses the repository's Gson.
 */
package com.ixvetix.field.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MaterialsFlow(
    private val upstream: Flow<MaterialsCacheEntity?>,
    private val repository: FieldRepository,
) : Flow<List<MaterialDto>> {
    override suspend fun collect(collector: FlowCollector<List<MaterialDto>>) {
        upstream.collect(MaterialsCollector(collector, repository))
    }
}
