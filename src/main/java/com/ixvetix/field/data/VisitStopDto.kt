/*
 * Holds one stop of a route as read from JSON: its order in the route, the work order, visit,
 * store and contact details, coordinates, and completion flags. `@SerializedName` maps the
 * snake_case JSON keys, and fields without it must match the JSON key exactly.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

/**
 * Only `routeItemId`, `stopOrder`, `status`, `completed` and `inProgress` are declared
 * non-nullable, so code using the work order, visit, store, contact or coordinate fields must
 * allow for null.
 */
data class VisitStopDto(
    @SerializedName("route_item_id") val routeItemId: Int,
    @SerializedName("stop_order") val stopOrder: Int,
    @SerializedName("work_order_id") val workOrderId: Int?,
    @SerializedName("work_order_number") val workOrderNumber: String?,
    @SerializedName("work_order_title") val workOrderTitle: String?,
    @SerializedName("work_order_category") val workOrderCategory: String?,
    @SerializedName("work_order_status") val workOrderStatus: String?,
    @SerializedName("visit_id") val visitId: Int?,
    @SerializedName("visit_status") val visitStatus: String?,
    @SerializedName("store_id") val storeId: Int?,
    @SerializedName("store_name") val storeName: String?,
    @SerializedName("store_address") val storeAddress: String?,
    val latitude: Double?,
    val longitude: Double?,
    @SerializedName("contact_name") val contactName: String?,
    @SerializedName("contact_phone") val contactPhone: String?,
    val district: String?,
    val province: String?,
    val status: String,
    val completed: Boolean,
    @SerializedName("in_progress") val inProgress: Boolean,
    @SerializedName("visit_note") val visitNote: String?,
    @SerializedName("visited_at") val visitedAt: String?,
)
