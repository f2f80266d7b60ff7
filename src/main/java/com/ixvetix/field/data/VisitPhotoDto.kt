/*
 * Photo metadata parsed by Gson; the mime_type, created_at and uploaded_by keys map to camelCase
 * fields, with createdAt kept as raw text.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

data class VisitPhotoDto(
    val id: Int,
    val name: String,
    val type: String,
    @SerializedName("mime_type") val mimeType: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("uploaded_by") val uploadedBy: String,
    val url: String
)
