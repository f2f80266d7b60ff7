/*
 * Records one use of a material, with its quantity, unit, location, whether it is chargeable, and
 * when it was created.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

/**
 * The location fields are nullable here, unlike in the request, and createdAt stays a raw string
 * rather than a parsed date.
 */
data class MaterialUsageDto(
    val id: Int,
    @SerializedName("material_id") val materialId: Int,
    val name: String,
    val unit: String,
    @SerializedName("location_id") val locationId: Int?,
    @SerializedName("location_name") val locationName: String?,
    val quantity: Double,
    val chargeable: Boolean,
    @SerializedName("created_at") val createdAt: String,
)
