@file:JvmName("ApiClientKt")

package com.ixvetix.field.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import okhttp3.HttpUrl

/**
 * The delegate keeps one DataStore per process for "field_session". Opening a second DataStore on
 * the same file name fails.
 */
val Context.fieldDataStore: DataStore<Preferences> by preferencesDataStore(name = "field_session")

// Maps ".../api/<path>" to ".../api.php?path=<path>".
fun rewriteApiUrl(url: HttpUrl): HttpUrl {
    val path = url.encodedPath
    val apiSegment = "/api/"
    // The last "/api/" wins. For example, "/v1/api/routes/my" becomes
    // "/v1/api.php?path=routes/my".
    val index = path.lastIndexOf(apiSegment)
    if (index < 0) return url

    val apiTarget = path.substring(index + apiSegment.length)
    // A bare ".../api/" has nothing to route, so it is returned unchanged.
    if (apiTarget.isBlank()) return url

    val prefix = path.substring(0, index)
    val rewrittenPath = "$prefix/api.php"
    // Existing query parameters are kept. Any earlier "path" parameter is replaced.
    return url.newBuilder()
        .encodedPath(rewrittenPath)
        .setQueryParameter("path", apiTarget)
        .build()
}
