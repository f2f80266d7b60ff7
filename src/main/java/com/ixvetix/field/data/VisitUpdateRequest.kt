/*
 * Body of a visit update: a status, with note and coordinates defaulting to empty strings.
 */
package com.ixvetix.field.data

data class VisitUpdateRequest(
    val status: String,
    val note: String = "",
    val latitude: String = "",
    val longitude: String = "",
)
