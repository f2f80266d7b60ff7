/*
 * Robolectric tests of the rules below the UI: the repository's checks on material usage and
 * photos, how visit updates and route start or end change the cached route and the queue, the view
 * model's one-request-at-a-time guard and its error messages, and URL rewriting. Each test gets a
 * fresh server, database and session from FieldTestRule, and suspend repository calls run through
 * field.db.
 */
package com.ixvetix.field

import android.app.Application
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvetix.field.data.FieldRepository
import com.ixvetix.field.data.MaterialUsageRequest
import com.ixvetix.field.data.MaterialsCacheEntity
import com.ixvetix.field.data.rewriteApiUrl
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules that the jobs rest on, in FieldRepository, FieldViewModel and rewriteApiUrl. */
@RunWith(AndroidJUnit4::class)
class FieldRulesTest {
    @get:Rule
    val field = FieldTestRule()

    /**
     * lazy delays construction until the rule's before() has set the API URL and cleared the
     * database.
     */
    private val repository by lazy { FieldRepository(field.context) }

    /**
     * Passes only when the block throws IllegalArgumentException with exactly this message. fail()
     * throws AssertionError, which this catch does not take, so a block that succeeds fails the
     * test.
     */
    private fun refused(message: String, block: suspend () -> Unit) {
        try {
            field.db(block)
            fail("not refused: $message")
        } catch (e: IllegalArgumentException) {
            assertEquals(message, e.message)
        }
    }

    @Test
    fun materialCheckRefusesAndLeavesTheStock() {
        field.db { field.dao.saveMaterials(MaterialsCacheEntity(payload = MATERIALS)) }
        val before = field.db { field.dao.getMaterials() }!!.payload
        // Each call breaks one rule: a non-numeric quantity, an unknown material id 9, a location
        // 3 the material lacks, and "10,5" against the cached 10.0, which shows the comma is read
        // as a decimal point.
        refused("Malzeme miktarı geçersiz.") { repository.addMaterial(101, MaterialUsageRequest(1, 2, "iki", false)) }
        refused("Malzeme çevrimdışı listede bulunamadı.") { repository.addMaterial(101, MaterialUsageRequest(9, 2, "1", false)) }
        refused("Bu stok konumu çevrimdışı listede yok.") { repository.addMaterial(101, MaterialUsageRequest(1, 3, "1", false)) }
        refused("Çevrimdışı stok miktarı yetersiz.") { repository.addMaterial(101, MaterialUsageRequest(1, 2, "10,5", false)) }
        // Refused calls leave the cached stock unchanged and queue nothing.
        assertEquals(before, field.db { field.dao.getMaterials() }!!.payload)
        assertEquals(0, field.db { field.dao.actionCount() })
    }

    @Test
    fun photoTypeAndSizeLimits() {
        // Only the MIME type from the test provider decides here, and a .gif name gives image/gif.
        refused("Yalnız JPEG, PNG veya WebP fotoğrafları eklenebilir.") { repository.addPhoto(101, field.photo("a.gif", 10), "ONCE") }
        // 5,000,001 bytes is one byte over the limit. The zero-byte file below is refused with the
        // same message.
        refused("Fotoğraf 5 MB sınırını aşmamalıdır.") { repository.addPhoto(101, field.photo("b.jpg", 5_000_001), "ONCE") }
        refused("Fotoğraf 5 MB sınırını aşmamalıdır.") { repository.addPhoto(101, field.photo("c.jpg", 0), "ONCE") }
        // No copy is left behind in the photo queue folder.
        assertEquals(0, File(field.context.filesDir, "queued-photos").list()!!.size)
        assertEquals(0, field.db { field.dao.actionCount() })
    }

    @Test
    fun updateVisitKeepsTheFirstVisitTimeAndRecomputesProgress() {
        field.signedIn()
        val stop = field.db { repository.route.first() }!!.stops.first { it.routeItemId == 101 }
        // The note is trimmed, and the missing longitude becomes an empty string in the payload,
        // as asserted below.
        field.db { repository.updateVisit(stop, "TAMAM", " bitti ", 41.5, null) }
        val done = field.db { repository.route.first() }!!
        val visitedAt = done.stops.first { it.routeItemId == 101 }.visitedAt!!
        // One of two stops done gives 50 percent.
        assertEquals(listOf(1, 2, 50), done.progress.let { listOf(it.completed, it.total, it.percent) })
        // Going back to DEVAM and then to TAMAM again must not move the first visit time.
        field.db { repository.updateVisit(stop, "DEVAM", "", null, null) }
        field.db { repository.updateVisit(stop, "TAMAM", "", null, null) }
        val again = field.db { repository.route.first() }!!.stops.first { it.routeItemId == 101 }
        assertEquals(visitedAt, again.visitedAt)
        // The first queued action is the first update, with the note trimmed and 41.5 sent as a
        // string.
        val sent = field.db { field.dao.pendingActions() }.first().payload
        assertEquals("""{"status":"TAMAM","note":"bitti","latitude":"41.5","longitude":""}""", sent)
    }

    @Test
    fun startAndEndTouchOnlyTheirRoute() {
        field.signedIn()
        // Route 99 is not the cached route 10, so the cache keeps its empty odometer, yet both
        // actions are still queued, in call order.
        field.db { repository.startRoute(99, 100); repository.endRoute(99, 200) }
        val odometer = field.db { repository.route.first() }!!.odometer
        // startKm ?: endKm is null only when both readings are null.
        assertNull(odometer.startKm ?: odometer.endKm)
        assertEquals(listOf("ROUTE_START", "ROUTE_END"), field.db { field.dao.pendingActions() }.map { it.kind })
    }

    /**
     * Pumps the main looper until the view model is idle and has checked the session, for at most
     * 500 rounds with a 10 ms sleep each. On timeout it returns silently, and the assertions that
     * follow decide the test.
     */
    private fun FieldViewModel.settle() {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!busy.value && sessionChecked.value) return
            Thread.sleep(10)
        }
    }

    @Test
    fun viewModelRunsOneRequestAtATime() {
        field.answer("login", """{"error":"Yetkisiz"}""", 401)
        val viewModel = FieldViewModel(field.context as Application)
        // The second login comes while the first is still busy and is dropped, so the server sees
        // one request.
        viewModel.login("ayse", "x")
        viewModel.login("ayse", "x")
        viewModel.settle()
        assertEquals(1, field.server.requestCount)
        // The error field of the 401 body becomes the shown message.
        assertEquals("Yetkisiz", viewModel.message.value)
    }

    @Test
    fun viewModelServerMessageFallsBackToTheHttpCode() {
        val viewModel = FieldViewModel(field.context as Application)
        // Empty, non-JSON, array, null-error and empty-error bodies all lack a usable error
        // string, so each falls back to the HTTP code.
        for (body in listOf("", "bozuk", "[1]", """{"error":null}""", """{"error":""}""")) {
            field.answer("login", body, 403)
            viewModel.login("ayse", "x")
            viewModel.settle()
            assertEquals("Sunucu isteği reddetti (HTTP 403).", viewModel.message.value)
        }
        // With the server down, the call fails before any HTTP answer, which gives a connection
        // message instead.
        field.server.shutdown()
        viewModel.login("ayse", "x")
        viewModel.settle()
        assertTrue(viewModel.message.value!!.startsWith("Bağlantı kurulamadı."))
    }

    @Test
    fun rewriteApiUrlRoutesThroughApiPhp() {
        fun rewrite(url: String) = rewriteApiUrl(url.toHttpUrl()).toString()
        // The part after /api/ moves into a URL-encoded path parameter on api.php. An existing
        // path parameter is replaced and other parameters are kept. /api/ with nothing after it,
        // and paths without /api/, stay as they are.
        assertEquals("http://h/api.php?path=routes%2Fmy", rewrite("http://h/api/routes/my"))
        assertEquals("http://h/v1/api/x/api.php?a=1&path=visits", rewrite("http://h/v1/api/x/api/visits?path=old&a=1"))
        assertEquals("http://h/api/", rewrite("http://h/api/"))
        assertEquals("http://h/other", rewrite("http://h/other"))
    }
}
