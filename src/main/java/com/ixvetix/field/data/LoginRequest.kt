/*
 * Holds the username and password that a login request carries.
 */
package com.ixvetix.field.data

data class LoginRequest(
    val username: String,
    val password: String,
)
