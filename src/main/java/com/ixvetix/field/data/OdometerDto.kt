/*
 * Start and end odometer readings with timestamp strings, mapped from snake_case JSON keys; every
 * field may be null.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

data class OdometerDto(
    @SerializedName("start_km") val startKm: Int?,
    @SerializedName("end_km") val endKm: Int?,
    @SerializedName("started_at") val startedAt: String?,
    @SerializedName("ended_at") val endedAt: String?,
)
