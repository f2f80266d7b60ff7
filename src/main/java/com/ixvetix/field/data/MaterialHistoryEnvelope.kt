/*
 * Wraps the material usage records carried under a materials key.
 */
package com.ixvetix.field.data

data class MaterialHistoryEnvelope(val materials: List<MaterialUsageDto>)
