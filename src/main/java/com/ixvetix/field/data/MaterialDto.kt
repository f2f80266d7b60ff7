/*
 * Describes one material, with its unit, minimum stock level and the stock held at each location.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads minimumStock from the snake_case key minimum_stock.
 */
data class MaterialDto(
    val id: Int,
    val name: String,
    val category: String?,
    val unit: String,
    val barcode: String?,
    @SerializedName("minimum_stock") val minimumStock: Double,
    val stocks: List<MaterialStockDto>,
)
