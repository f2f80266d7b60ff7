/*
 * One district's id and name, as listed in DistrictsEnvelope.
 */
package com.ixvetix.field.data

data class DistrictDto(
    val id: Int,
    val name: String,
)
