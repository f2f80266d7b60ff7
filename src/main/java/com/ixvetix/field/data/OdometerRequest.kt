/*
 * Carries one odometer reading in kilometres, serialized under the JSON key odometer_km.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

data class OdometerRequest(
    @SerializedName("odometer_km") val odometerKm: Int,
)
