/*
 * End-to-end Robolectric tests that launch MainActivity and drive the Compose UI by visible text,
 * as a user would. They cover signing in and out, the cached route, starting and ending it, visit
 * status, materials, photos, the map, history, sync and the location permission. Each action is
 * checked where it lands: what the screen shows, what reaches the local cache or queue, and what
 * the mock server received once SyncWorker runs. Helpers wait up to 10 seconds for text to appear,
 * since the app works on background coroutines.
 */
package com.ixvetix.field

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import com.ixvetix.field.data.QueuedActionEntity
import com.ixvetix.field.worker.SyncWorker
import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One test a job of ../shared/JOBS.md, started from MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class JobsTest {
    /**
     * Order 0 makes FieldTestRule the outer rule, so the server, database and session are reset
     * before the Compose rule and the activity start.
     */
    @get:Rule(order = 0)
    val field = FieldTestRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * A non-waiting substring check, used as the condition for waits.
     */
    private fun seen(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNodeWithText needs exactly one match, so the text must be unique on screen when the node
     * is used.
     */
    private fun see(text: String): SemanticsNodeInteraction {
        waitFor { seen(text) }
        return compose.onNodeWithText(text, substring = true)
    }

    private fun tap(text: String) = see(text).performClick()

    /** Types into the field with exactly this label, once it shows. */
    private fun type(label: String, text: String) {
        // Waits by substring but then matches the label exactly, so "Kilometre" picks the input
        // field rather than the "Kilometre: başlangıç …" line.
        waitFor { seen(label) }
        compose.onNodeWithText(label).performTextInput(text)
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    /** Signed in with a cached route, once the start's refresh has finished. */
    private fun launchSignedIn(route: String = ROUTE) {
        field.signedIn(route)
        launch()
        // The cached route shows at once, and this message confirms the startup refresh from the
        // server has finished.
        see("Rota ve stok bilgileri güncellendi.")
        lateinit var viewModel: FieldViewModel
        // Reads busy from the FieldViewModel held in the activity's ViewModelStore.
        scenario.onActivity { viewModel = ViewModelProvider(it)[FieldViewModel::class.java] }
        waitFor { !viewModel.busy.value }
    }

    private fun signedInOnStop() {
        launchSignedIn()
        // Opens stop 1's details.
        tap("1. Kadıköy Şube")
    }

    /** The one queued action is of this kind; SyncWorker then sends it and the queue empties. */
    private fun queuedThenSent(kind: String, path: String): QueuedActionEntity {
        // single() fails unless exactly one action is pending.
        val action = field.db { field.dao.pendingActions() }.single()
        assertEquals(kind, action.kind)
        // Enqueued unique work under the worker's name shows that queueing also scheduled a sync.
        assertFalse(WorkManager.getInstance(field.context).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().isEmpty())
        assertEquals(ListenableWorker.Result.success(), field.sync())
        assertEquals(0, field.db { field.dao.actionCount() })
        // The worker's call reached the mock server.
        assertTrue(field.request(path) != null)
        return action
    }

    @Test
    fun start_showsLoginWithoutStoredSession() {
        launch()
        // With an empty session store, the login screen comes up.
        see("Giriş yap")
    }

    @Test
    fun signIn_savesTokenCachesRouteAndShowsIt() {
        field.answer("login", """{"access_token":"abc","user":{"id":1,"name":"Ayşe","username":"ayse","role":"t"}}""")
        field.answer("routes/my", """{"route":$ROUTE}""")
        field.answer("materials", MATERIALS)
        launch()
        // The padded username is sent trimmed, as the body assertion below shows.
        type("Kullanıcı adı", " ayse ")
        type("Şifre", "saha123")
        tap("Giriş yap")
        see("Ekip 1")
        assertEquals("""{"username":"ayse","password":"saha123"}""", field.request("login")!!.body.readUtf8())
        waitFor { field.request("geo/provinces") != null }
        // The token from the login answer is sent as a Bearer header on later calls.
        assertEquals("Bearer abc", field.request("geo/provinces")!!.getHeader("Authorization"))
        assertTrue(field.db { field.dao.getMaterials() }!!.payload.contains("Kablo"))
    }

    @Test
    fun messages_showServerErrorOnLoginAndDismiss() {
        field.answer("login", """{"error":"Kullanıcı adı veya şifre hatalı."}""", 401)
        launch()
        tap("Giriş yap")
        see("Kullanıcı adı veya şifre hatalı.")
        tap("Kapat")
        // Dismissing clears the message from the screen.
        waitFor { !seen("hatalı") }
    }

    @Test
    fun signOut_refusedWhileQueuedThenClearsSession() {
        field.answer("logout", "{}")
        signedInOnStop()
        tap("Tamamla")
        see("Ziyaret durumu cihaza kaydedildi")
        tap("Çıkış")
        // A pending visit update blocks sign-out.
        see("Bekleyen saha kayıtları gönderilmeden çıkış yapılamaz.")
        // Once the action is marked failed, sign-out goes through.
        field.db { field.dao.markFailed(field.dao.pendingActions().single().id, "422") }
        tap("Çıkış")
        see("Giriş yap")
        assertTrue(field.request("logout") != null)
        // Sign-out clears the cached route and the failed actions as well.
        assertEquals(null, field.db { field.dao.getRoute() })
        assertEquals(0, field.db { field.dao.observeFailedCount().first() })
    }

    @Test
    fun route_shownFromCacheOffline() {
        field.signedIn()
        // The server is down before launch, so everything shown comes from the cache.
        field.server.shutdown()
        launch()
        see("2026-12-16 · Ekip 1 · 34 ABC 123")
        see("İlerleme: 0/2 (%0) · Mesafe: 12.5 km")
        waitFor { seen("1. Kadıköy Şube") }
        // Stop 1 is drawn above stop 2, though the JSON lists stop 2 first.
        val first = compose.onNodeWithText("1. Kadıköy Şube").fetchSemanticsNode().boundsInRoot.top
        assertTrue(first < compose.onNodeWithText("2. Üsküdar Şube").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun startRoute_cachesStartKmQueuesAndSends() {
        field.answer("routes/10/start", """{"route":$ROUTE}""")
        launchSignedIn()
        type("Kilometre", "1200")
        tap("Rotayı başlat")
        // The cache shows the start reading before anything is sent.
        see("başlangıç 1200")
        queuedThenSent("ROUTE_START", "routes/10/start")
        // The body carries the reading as a JSON number.
        assertEquals("""{"odometer_km":1200}""", field.request("routes/10/start")!!.body.readUtf8())
    }

    @Test
    fun endRoute_cachesEndKmQueuesAndSends() {
        field.answer("routes/10/end", """{"route":$ROUTE}""")
        // A route that already has a start reading, so the button reads "Rotayı bitir".
        launchSignedIn(ROUTE.replace(""""odometer":{}""", """"odometer":{"start_km":1200}"""))
        type("Kilometre", "1260")
        tap("Rotayı bitir")
        see("bitiş 1260")
        queuedThenSent("ROUTE_END", "routes/10/end")
    }

    @Test
    fun visitStatus_updatesCacheAndProgressQueuesAndSends() {
        field.answer("visits/101", """{"route":$ROUTE}""")
        signedInOnStop()
        type("Not", "Kapı kapalı")
        tap("Tamamla")
        see("Durum: TAMAM")
        // One of two stops done gives 50 percent.
        see("İlerleme: 1/2 (%50)")
        queuedThenSent("VISIT_STATUS", "visits/101")
        val body = field.request("visits/101")!!
        assertEquals("PUT", body.method)
        // No location was taken, so both coordinates are sent as empty strings.
        assertEquals("""{"status":"TAMAM","note":"Kapı kapalı","latitude":"","longitude":""}""", body.body.readUtf8())
    }

    @Test
    fun material_lowersCachedStockQueuesAndSendsWithItsKey() {
        field.answer("visits/101/materials", "{}")
        signedInOnStop()
        tap("Malzeme seç")
        tap("Kablo")
        tap("Stok konumu seç")
        // The option text follows StopDetails' format of location, quantity and unit.
        tap("Araç: 10.0 m")
        // The comma decimal is accepted: 10.0 minus 2.5 leaves 7.5 in the cached stock.
        type("Miktar", "2,5")
        tap("Malzeme ekle")
        see("Malzeme kullanımı çevrimdışı kuyruğa eklendi.")
        assertTrue(field.db { field.dao.getMaterials() }!!.payload.contains("\"quantity\":7.5"))
        val action = queuedThenSent("MATERIAL", "visits/101/materials")
        // The server receives the same Idempotency-Key that was stored with the queued action.
        assertEquals(action.idempotencyKey, field.request("visits/101/materials")!!.getHeader("Idempotency-Key"))
    }

    @Test
    fun photo_copiedQueuedThenUploadedAndDeleted() {
        field.answer("visits/101/photos", """{"photo":{"id":1,"type":"ONCE","url":"/p/1","duplicate":false}}""")
        signedInOnStop()
        tap("Önce fotoğrafı")
        scenario.onActivity {
            // The shadow activity captures the GetContent launch, and the test answers it with a
            // 1000-byte picked image.
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(field.photo("kapi.jpg", 1000)))
        }
        see("Fotoğraf güvenli yerel kuyruğa eklendi.")
        val file = File(field.db { field.dao.pendingActions() }.single().filePath!!)
        // The picked image is copied in full to a local file that the queued action points to.
        assertEquals(1000L, file.length())
        val action = queuedThenSent("PHOTO", "visits/101/photos")
        val upload = field.request("visits/101/photos")!!
        assertEquals(action.idempotencyKey, upload.getHeader("Idempotency-Key"))
        assertTrue(upload.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        assertTrue(upload.body.readUtf8().contains("ONCE"))
        // A successful upload deletes the local copy.
        assertFalse(file.exists())
    }

    @Test
    fun stopDetails_listPhotosAndMaterialHistory() {
        field.answer("visits/101/photos", """{"photos":[{"id":1,"name":"kapi.jpg","type":"ONCE","mime_type":"image/jpeg","created_at":"09:10","uploaded_by":"Ayşe","url":"/p/1"}]}""")
        field.answer("visits/101/materials", """{"materials":[{"id":4,"material_id":1,"name":"Kablo","unit":"m","location_name":"Araç","quantity":2.5,"chargeable":true,"created_at":"09:20"}]}""")
        signedInOnStop()
        // Both lines follow StopDetails' display formats, built from the canned answers above.
        see("Fotoğraf: kapi.jpg · ONCE · 09:10 · Ayşe")
        see("Malzeme: Kablo 2.5 m · Araç · ücretli · 09:20")
    }

    @Test
    fun map_listsStopsAndPickingOneOpensIt() {
        launchSignedIn()
        tap("Harita")
        see("2. Üsküdar Şube · Konum yok")
        // Tapping a located stop on the map screen returns to the route screen with that stop
        // open, which loads its details.
        tap("1. Kadıköy Şube · 41.0000, 29.0000")
        see("Konumu al")
        waitFor { field.request("visits/101/photos") != null }
    }

    @Test
    fun history_loadsTheDayAndNarrowsByProvince() {
        field.answer("geo/districts", """{"districts":[{"id":3,"name":"İzmit"}]}""")
        // Builds a day's history from ROUTE by renaming id and stops, and moves stop 2 to another
        // province and district.
        field.answer("visits", ROUTE.replace("\"id\":10,", "\"route_id\":10,").replace("\"stops\"", "\"visits\"")
            .replace("\"province\":\"İstanbul\",\"district\":\"Üsküdar\"", "\"province\":\"Kocaeli\",\"district\":\"İzmit\""))
        launchSignedIn()
        tap("Geçmiş")
        // The day's visits appear without tapping "Getir".
        see("2. Üsküdar Şube")
        tap("İl")
        tap("Kocaeli")
        // Choosing a province hides the stop in the other province and asks for that province's
        // districts.
        waitFor { !seen("1. Kadıköy Şube") }
        see("2. Üsküdar Şube")
        assertEquals("Kocaeli", field.request("geo/districts")!!.requestUrl!!.queryParameter("province"))
    }

    @Test
    fun syncNow_requeuesFailedActions() {
        // The server refuses visit updates with 422.
        field.answer("visits/101", "", 422)
        signedInOnStop()
        tap("Tamamla")
        see("Ziyaret durumu cihaza kaydedildi")
        // A refused action makes the worker report failure and counts as failed.
        assertEquals(ListenableWorker.Result.failure(), field.sync())
        see("Başarısız: 1")
        // "Eşitle" puts failed actions back in the queue: the failed count drops to 0 and one
        // action is pending again.
        tap("Eşitle")
        see("Başarısız: 0")
        assertEquals(1, field.db { field.dao.pendingActions() }.size)
    }

    @Test
    fun locate_asksForLocationPermission() {
        signedInOnStop()
        tap("Konumu al")
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions.toList()
            // Both fine and coarse location are requested, in that order.
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked)
        }
    }
}
