/*
 * A vehicle parsed by Gson from JSON: numeric id and plate string.
 */
package com.ixvetix.field.data

data class VehicleDto(val id: Int, val plate: String)
