/*
 * Completed and total counts plus a percent, which this class stores but never computes.
 */
package com.ixvetix.field.data

data class ProgressDto(
    val completed: Int,
    val total: Int,
    val percent: Int,
)
