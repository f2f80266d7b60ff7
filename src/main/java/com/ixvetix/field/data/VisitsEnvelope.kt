/*
 * Wraps one date's list of visit stops and its route id, which may be null.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

data class VisitsEnvelope(
    val date: String,
    @SerializedName("route_id") val routeId: Int?,
    val visits: List<VisitStopDto>,
)
