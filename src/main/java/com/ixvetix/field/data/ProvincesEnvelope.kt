/*
 * Holds province names as plain strings under the field name provinces.
 */
package com.ixvetix.field.data

data class ProvincesEnvelope(
    val provinces: List<String>,
)
