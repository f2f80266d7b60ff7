/*
 * Login reply carrying the access token, read from the JSON key access_token.
 */
package com.ixvetix.field.data

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("access_token") val accessToken: String,
    val user: ApiUser,
)
