/*
 * Holds a list of VisitPhotoDto items under the field name photos.
 */
package com.ixvetix.field.data

data class PhotosEnvelope(
    val photos: List<VisitPhotoDto>,
)
