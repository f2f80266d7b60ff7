/*
 * Removes the stored access token from the preferences being edited.
 */
package com.ixvetix.field.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearAccessToken(preferences: MutablePreferences) {
    preferences.remove(ApiClient.accessTokenKey)
}
