/*
 * Decodes a cached materials row's JSON payload with the repository's Gson and forwards the
 * resulting list.
 */
package com.ixvetix.field.data

import kotlinx.coroutines.flow.FlowCollector

internal class MaterialsCollector(
    private val collector: FlowCollector<List<MaterialDto>>,
    private val repository: FieldRepository,
) : FlowCollector<MaterialsCacheEntity?> {
    override suspend fun emit(value: MaterialsCacheEntity?) {
        // A missing row or a null materials field becomes an empty list.
        val materials = value?.let {
            repository.gson.fromJson(it.payload, MaterialsEnvelope::class.java).materials
        }.orEmpty()
        collector.emit(materials)
    }
}
