/*
 * Declares the backend endpoints as suspending Retrofit calls, all under 'api/' paths that
 * ApiClient rewrites into api.php queries. Reads return envelope types, and the route-changing
 * calls (start, end, visit update) return a RouteEnvelope. Retrofit leaves a null @Query argument
 * out of the URL, so visits(null) or districts(null) sends no filter.
 */
package com.ixvetix.field.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * No response body is read, but a non-2xx status still throws an HttpException.
     */
    @POST("api/logout")
    suspend fun logout()

    @GET("api/routes/my")
    suspend fun myRoute(): RouteEnvelope

    @GET("api/visits")
    suspend fun visits(@Query("date") date: String?): VisitsEnvelope

    @GET("api/geo/provinces")
    suspend fun provinces(): ProvincesEnvelope

    @GET("api/geo/districts")
    suspend fun districts(@Query("province") province: String?): DistrictsEnvelope

    /**
     * Null filters are dropped from the query, while after_id and limit are always sent, with 0
     * and 200 as defaults.
     */
    @GET("api/markets")
    suspend fun markets(
        @Query("province") province: String? = null,
        @Query("district") district: String? = null,
        @Query("chain") chain: String? = null,
        @Query("after_id") afterId: Int = 0,
        @Query("limit") limit: Int = 200,
    ): MarketsEnvelope

    @GET("api/materials")
    suspend fun materials(): MaterialsEnvelope

    @POST("api/routes/{routeId}/start")
    suspend fun startRoute(@Path("routeId") routeId: Int, @Body request: OdometerRequest): RouteEnvelope

    @POST("api/routes/{routeId}/end")
    suspend fun endRoute(@Path("routeId") routeId: Int, @Body request: OdometerRequest): RouteEnvelope

    @PUT("api/visits/{routeItemId}")
    suspend fun updateVisit(@Path("routeItemId") routeItemId: Int, @Body request: VisitUpdateRequest): RouteEnvelope

    /**
     * Sent as multipart with the photo part and a separate 'type' form part. The caller's key goes
     * in the Idempotency-Key header, so a retry should pass the same key.
     */
    @Multipart
    @POST("api/visits/{routeItemId}/photos")
    suspend fun uploadVisitPhoto(
        @Path("routeItemId") routeItemId: Int,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Part photo: MultipartBody.Part,
        @Part("type") type: RequestBody,
    ): PhotoUploadEnvelope

    @GET("api/visits/{routeItemId}/photos")
    suspend fun visitPhotos(@Path("routeItemId") routeItemId: Int): PhotosEnvelope

    /**
     * Returns nothing; a non-2xx status throws. The Idempotency-Key header is supplied by the
     * caller, as in uploadVisitPhoto.
     */
    @POST("api/visits/{routeItemId}/materials")
    suspend fun addVisitMaterial(
        @Path("routeItemId") routeItemId: Int,
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: MaterialUsageRequest,
    )

    @GET("api/visits/{routeItemId}/materials")
    suspend fun visitMaterials(@Path("routeItemId") routeItemId: Int): MaterialHistoryEnvelope
}
