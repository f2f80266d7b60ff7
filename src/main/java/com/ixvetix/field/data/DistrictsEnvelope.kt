/*
 * Matches the JSON object whose 'districts' array the districts endpoint returns.
 */
package com.ixvetix.field.data

data class DistrictsEnvelope(
    val districts: List<DistrictDto>,
)
