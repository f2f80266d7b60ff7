package com.ixvetix.field.data

/**
 * The route's starting point; any field may be missing.
 */
data class RouteStartDto(
    val name: String?,
    val latitude: Double?,
    val longitude: Double?,
)
