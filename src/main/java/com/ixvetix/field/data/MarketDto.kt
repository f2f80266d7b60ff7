/*
 * Data holder for one market, with its chain, name and location details.
 */
package com.ixvetix.field.data

/**
 * Address, coordinates, district and province are nullable, so any of them may be absent.
 */
data class MarketDto(
    val id: Int,
    val chain: String,
    val name: String,
    val address: String?,
    val latitude: Double?,
    val longitude: Double?,
    val district: String?,
    val province: String?,
)
