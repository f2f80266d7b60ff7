package com.ixvetix.field.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    val accessTokenKey: Preferences.Key<String> = stringPreferencesKey("access_token")
    /**
     * Shared with the Retrofit converter, so all request and response bodies use this one Gson
     * setup.
     */
    val gson = Gson()

    fun create(context: Context): ApiService {
        val configuredUrl = System.getProperty("field.api.url", "https://field.example/")
        // Retrofit rejects a base URL without a trailing '/', so one is appended if missing.
        val baseUrl = if (configuredUrl.endsWith('/')) configuredUrl else "$configuredUrl/"
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            // Interceptors run synchronously, so the stored token is read by blocking. It is read
            // again on every request, so a new login applies without rebuilding the client.
            val token = runBlocking {
                context.applicationContext.fieldDataStore.data.first()[accessTokenKey]
            }
            // With no token or a blank one, the request goes out without an Authorization header,
            // as login does.
            val request = if (token.isNullOrBlank()) original else original.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
            chain.proceed(request)
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(
                Interceptor { chain ->
                    val request = chain.request()
                    // This interceptor is added before the auth one, so the header goes on the
                    // already rewritten request.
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
