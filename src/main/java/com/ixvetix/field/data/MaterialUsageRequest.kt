/*
 * Body for recording a material use; Gson writes its keys in snake_case.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

/**
 * The quantity is sent as a string, while the usage and stock classes hold it as a Double.
 */
data class MaterialUsageRequest(
    @SerializedName("material_id") val materialId: Int,
    @SerializedName("location_id") val locationId: Int,
    val quantity: String,
    val chargeable: Boolean,
)
