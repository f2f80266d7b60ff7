package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

// --- Request bodies ---

data class OdometerRequest(
    @SerializedName("odometer_km") val odometerKm: Int,
)
