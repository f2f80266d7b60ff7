/*
 * Describes an uploaded photo by id, type, url and a duplicate flag.
 */
package com.ixvetix.field.data

data class PhotoUploadDto(
    val id: Int,
    val type: String,
    val url: String,
    val duplicate: Boolean,
)
