/*
 * Stores the login response's access token in the preferences being edited, replacing any earlier
 * value.
 */
package com.ixvetix.field.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveAccessToken(
    preferences: MutablePreferences,
    response: LoginResponse,
) {
    preferences[ApiClient.accessTokenKey] = response.accessToken
}
