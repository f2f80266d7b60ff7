/*
 * Shared fixtures for the Robolectric tests. It provides canned route and material JSON, and a
 * rule that resets the server, WorkManager, database and session before each test. Its helpers
 * answer requests, read recorded requests, run suspend code and the sync worker, and fake picked
 * photos. Tests register answers with answer() before the app calls out, and request() then finds
 * what was sent.
 */
package com.ixvetix.field

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixvetix.field.data.ApiClient
import com.ixvetix.field.data.FieldDatabase
import com.ixvetix.field.data.RouteCacheEntity
import com.ixvetix.field.data.fieldDataStore
import com.ixvetix.field.worker.SyncWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stops are listed out of order, with order 2 first, and only stop 101 has coordinates. The
 * odometer is empty, so the route has not been started.
 */
const val ROUTE = """{"id":10,"date":"2026-12-16","crew":"Ekip 1","vehicle":{"id":3,"plate":"34 ABC 123"},"distance_km":12.5,
"odometer":{},"progress":{"completed":0,"total":2,"percent":0},"stops":[
{"route_item_id":102,"stop_order":2,"store_name":"Üsküdar Şube","province":"İstanbul","district":"Üsküdar","status":"PLANLANDI"},
{"route_item_id":101,"stop_order":1,"store_name":"Kadıköy Şube","latitude":41.0,"longitude":29.0,"province":"İstanbul","district":"Kadıköy","status":"PLANLANDI"}]}"""
/**
 * One material with a single stock location holding 10.0 units.
 */
const val MATERIALS = """{"materials":[{"id":1,"name":"Kablo","unit":"m","minimum_stock":1,
"stocks":[{"location_id":2,"location_name":"Araç","location_type":"ARAC","quantity":10.0}]}]}"""

/**
 * Per test: MockWebServer as the field server (reached through field.api.url, answering by api
 * path), the test WorkManager, and an empty database and session.
 */
class FieldTestRule : ExternalResource() {
    val server = MockWebServer()
    /**
     * Canned responses keyed by the value of the path query parameter.
     */
    private val answers = mutableMapOf<String, MockResponse>()
    /**
     * Every request drained from the server so far, kept so later lookups still find earlier
     * calls.
     */
    private val seen = mutableListOf<RecordedRequest>()
    val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the dao through FieldDatabase.get for the current context.
     */
    val dao get() = FieldDatabase.get(context).fieldDao()

    override fun before() {
        // Requests are matched only by their path parameter, not by method or body; anything
        // unanswered gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answers[request.requestUrl?.queryParameter("path")] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // Opening stop 101 loads its photos and materials, so these default to empty lists; tests
        // may overwrite them.
        answer("visits/101/photos", """{"photos":[]}""")
        answer("visits/101/materials", """{"materials":[]}""")
        System.setProperty("field.api.url", server.url("/").toString())
        // Runs before anything touches WorkManager, so enqueued sync work goes to the test
        // instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        Robolectric.setupContentProvider(Photos::class.java, "field.test.photos")
        // Clears tables and the stored session on IO, so each test starts signed out with nothing
        // cached.
        runBlocking(Dispatchers.IO) {
            FieldDatabase.get(context).clearAllTables()
            context.fieldDataStore.edit { it.clear() }
        }
    }

    override fun after() = server.shutdown()

    /**
     * A later answer for the same path replaces the earlier one.
     */
    fun answer(path: String, body: String, code: Int = 200) {
        answers[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * Stores an access token and caches the route unless route is null. With null, the routes/my
     * answer becomes {"route":null}.
     */
    fun signedIn(route: String? = ROUTE) = runBlocking(Dispatchers.IO) {
        context.fieldDataStore.edit { it[ApiClient.accessTokenKey] = "token-1" }
        route?.let { dao.saveRoute(RouteCacheEntity(payload = it)) }
        answer("routes/my", """{"route":$route}""")
        answer("materials", MATERIALS)
        answer("geo/provinces", """{"provinces":["İstanbul","Kocaeli"]}""")
    }

    /** The last request to this api path, if any. */
    fun request(path: String): RecordedRequest? {
        // takeRequest with a zero timeout returns null once nothing more is recorded, which ends
        // the drain without waiting.
        while (true) seen += server.takeRequest(0, TimeUnit.SECONDS) ?: break
        // Returns the latest matching request, or null if that path was never requested.
        return seen.lastOrNull { it.requestUrl?.queryParameter("path") == path }
    }

    fun <T> db(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Runs SyncWorker's doWork directly rather than through WorkManager, and returns its Result.
     */
    fun sync() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    /** A picked image as a content uri; its MIME type follows the file's extension. */
    fun photo(name: String, size: Int): Uri = Uri.parse("content://field.test.photos/$name").also {
        // Each read gets a fresh stream of exactly size bytes.
        shadowOf(context.contentResolver).registerInputStreamSupplier(it) { ByteArray(size).inputStream() }
    }

    class Photos : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only a path ending in .gif gives image/gif; every other name is reported as image/jpeg.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".gif")) "image/gif" else "image/jpeg"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
