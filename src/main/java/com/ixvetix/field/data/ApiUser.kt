/*
 * A plain user record that Gson fills from API JSON by matching property names.
 */
package com.ixvetix.field.data

data class ApiUser(
    val id: Int,
    val name: String,
    val username: String,
    val role: String,
)
