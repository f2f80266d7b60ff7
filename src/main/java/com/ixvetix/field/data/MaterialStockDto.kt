/*
 * Gives how much of a material is held at one location.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case keys location_id, location_name and location_type onto these fields.
 */
data class MaterialStockDto(
    @SerializedName("location_id") val locationId: Int,
    @SerializedName("location_name") val locationName: String,
    @SerializedName("location_type") val locationType: String,
    val quantity: Double,
)
