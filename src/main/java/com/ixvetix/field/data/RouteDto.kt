/*
 * Gson-parsed route carrying crew, distance, odometer, progress and stops; distance_km maps to
 * distanceKm, and only vehicle and start are nullable.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

data class RouteDto(
    val id: Int,
    val date: String,
    val crew: String,
    val vehicle: VehicleDto?,
    val start: RouteStartDto?,
    @SerializedName("distance_km") val distanceKm: Double,
    val odometer: OdometerDto,
    val progress: ProgressDto,
    val stops: List<VisitStopDto>
)
