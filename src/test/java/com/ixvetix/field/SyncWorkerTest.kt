/*
 * Tests the background sync worker against the scripted server in FieldTestRule. Each test queues
 * actions in the database, sets the server's answer per path, runs the worker once, then checks
 * its Result, the rows left in the queue, the stored error text and which requests arrived.
 * Sequence numbers on the received requests prove their order.
 */
package com.ixvetix.field

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import com.ixvetix.field.data.FieldDatabase
import com.ixvetix.field.data.QueuedActionEntity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** SyncWorker's rules: order, retry and failure, and the refresh after a whole queue. */
@RunWith(AndroidJUnit4::class)
class SyncWorkerTest {
    @get:Rule
    val field = FieldTestRule()

    /**
     * The defaults give an action on route 10 and stop 101, created at 1, with an idempotency key
     * built from the kind, such as "key-ROUTE_START".
     */
    private fun queue(kind: String, routeId: Int? = 10, routeItemId: Int? = 101, createdAt: Long = 1, filePath: String? = null, photoType: String? = null) =
        field.db { field.dao.addAction(QueuedActionEntity(kind = kind, routeItemId = routeItemId, routeId = routeId, payload = """{"odometer_km":5}""", idempotencyKey = "key-$kind", filePath = filePath, photoType = photoType, createdAtMillis = createdAt)) }

    /**
     * This reads only the first row's lastError, so callers keep just one action queued.
     */
    private fun lastError(): String? = field.db {
        FieldDatabase.get(field.context).query("SELECT lastError FROM queued_actions", null).use { it.moveToFirst(); it.getString(0) }
    }

    @Test
    fun sendsQueueOldestFirstThenRefreshesRouteAndMaterials() {
        field.signedIn(null)
        field.answer("routes/my", """{"route":$ROUTE}""")
        field.answer("routes/10/start", """{"route":null}""")
        field.answer("routes/10/end", """{"route":null}""")
        // The end is queued before the start but with the later createdAt, so the order check
        // shows the worker sends by creation time, not insertion order.
        queue("ROUTE_END", createdAt = 2)
        queue("ROUTE_START", createdAt = 1)
        assertEquals(Result.success(), field.sync())
        // Sequence numbers follow arrival at the server, so a sorted list means start, end, the
        // route refresh, then materials.
        val order = listOf("routes/10/start", "routes/10/end", "routes/my", "materials").map { field.request(it)!!.sequenceNumber }
        assertEquals(order.sorted(), order)
        assertEquals(0, field.db { field.dao.actionCount() })
        assertTrue(field.db { field.dao.getRoute() }!!.payload.contains("Ekip 1"))
    }

    @Test
    fun networkErrorAndServerErrorRetryAndKeepTheAction() {
        queue("ROUTE_START")
        field.answer("routes/10/start", "", 503)
        assertEquals(Result.retry(), field.sync())
        // With the server stopped, this run meets a network error rather than an HTTP status.
        field.server.shutdown()
        assertEquals(Result.retry(), field.sync())
        assertEquals(1, field.db { field.dao.pendingActions() }.size)
        // After a retry, the route is not refreshed.
        assertNull(field.request("routes/my"))
    }

    @Test
    fun clientErrorFailsTheActionWithTheServerText() {
        queue("VISIT_STATUS")
        field.answer("visits/101", """{"error":"Durum geçersiz"}""", 422)
        assertEquals(Result.failure(), field.sync())
        assertEquals("""{"error":"Durum geçersiz"}""", lastError())
        // This puts the failed action back so it is sent again.
        field.db { field.dao.retryFailedActions() }
        // A blank body makes the worker store its own message naming the status code.
        field.answer("visits/101", " ", 409)
        assertEquals(Result.failure(), field.sync())
        assertEquals("Sunucu HTTP 409 yanıtı verdi.", lastError())
        // The failed row still holds lastError, yet actionCount is zero, so failed actions are not
        // counted.
        assertEquals(0, field.db { field.dao.actionCount() })
        assertNull(field.request("routes/my"))
    }

    @Test
    fun actionsThatCanNeverBeSentFail() {
        // No file is ever written at this path, so reading it fails.
        val unreadable = File(field.context.filesDir, "missing.jpg").path
        val cases = mapOf(
            "Rota kimliği bulunamadı." to { queue("ROUTE_END", routeId = null) },
            "Rota durağı bulunamadı." to { queue("MATERIAL", routeItemId = null) },
            "Fotoğraf türü bulunamadı." to { queue("PHOTO", filePath = unreadable) },
            "Bekleyen fotoğraf dosyası artık okunamıyor." to { queue("PHOTO", filePath = unreadable, photoType = "ONCE") },
            "Desteklenmeyen bekleyen işlem: ODEME" to { queue("ODEME") },
        )
        // Tables are cleared before each case so that lastError reads that case's action alone.
        cases.forEach { (message, add) ->
            field.db { FieldDatabase.get(field.context).clearAllTables() }
            add()
            assertEquals(Result.failure(), field.sync())
            assertEquals(message, lastError())
        }
        // None of these actions reached the server.
        assertEquals(0, field.server.requestCount)
    }
}
