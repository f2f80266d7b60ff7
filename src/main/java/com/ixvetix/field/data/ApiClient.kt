/*
 * Builds the Retrofit ApiService and declares the DataStore that holds the session's access token.
 * Each request passes through two interceptors in the order added. The first rewrites
 * '.../api/<path>' URLs into an api.php query. The second reads the token and adds a Bearer header
 * when one is stored. The token is read again on every request, so writing or clearing it under
 * accessTokenKey affects the next call without rebuilding the client.
 */
package com.ixvetix.field.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    val accessTokenKey: Preferences.Key<String> = stringPreferencesKey("access_token")
    val gson = Gson()

    fun create(context: Context): ApiService {
        // The base URL comes from a JVM system property and falls back to the default when that
        // property is unset.
        val configuredUrl = System.getProperty("field.api.url", "https://field.example/")
        val baseUrl = if (configuredUrl.endsWith('/')) configuredUrl else "$configuredUrl/"
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            // This blocks the OkHttp call thread until DataStore returns its current snapshot, and
            // first() takes just that one value.
            val token = runBlocking {
                context.applicationContext.fieldDataStore.data.first()[accessTokenKey]
            }
            val request = if (token.isNullOrBlank()) original else original.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
            chain.proceed(request)
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(
                Interceptor { chain ->
                    val request = chain.request()
                    val rewrittenUrl = rewriteApiUrl(request.url)
                    chain.proceed(request.newBuilder().url(rewrittenUrl).build())
                },
            )
            .addInterceptor(authInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }
}

val Context.fieldDataStore: DataStore<Preferences> by preferencesDataStore(name = "field_session")

// Maps ".../api/<path>" to ".../api.php?path=<path>".
fun rewriteApiUrl(url: HttpUrl): HttpUrl {
    val path = url.encodedPath
    val apiSegment = "/api/"
    // lastIndexOf picks the final '/api/', so a prefix that itself contains '/api/' stays in the
    // prefix.
    val index = path.lastIndexOf(apiSegment)
    if (index < 0) return url

    val apiTarget = path.substring(index + apiSegment.length)
    // A bare '.../api/' has nothing to route and is left unchanged.
    if (apiTarget.isBlank()) return url

    val prefix = path.substring(0, index)
    val rewrittenPath = "$prefix/api.php"
    // The path is replaced and 'path' is set while other query parameters are kept, so
    // visits(date) becomes api.php?date=...&path=visits.
    return url.newBuilder()
        .encodedPath(rewrittenPath)
        .setQueryParameter("path", apiTarget)
        .build()
}
