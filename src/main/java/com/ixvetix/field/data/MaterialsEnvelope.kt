/*
 * Holds a list of MaterialDto items under the field name materials.
 */
package com.ixvetix.field.data

data class MaterialsEnvelope(
    val materials: List<MaterialDto>,
)
