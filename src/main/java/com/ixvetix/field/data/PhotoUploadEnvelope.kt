/*
 * Holds a single PhotoUploadDto under the field name photo.
 */
package com.ixvetix.field.data

data class PhotoUploadEnvelope(
    val photo: PhotoUploadDto,
)
