package net.talsano.feature.map

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import net.talsano.app.v2.AppTest
import net.talsano.backend.l
import net.talsano.core.model.AuthLoginRequest
import net.talsano.core.model.CreatePoiRequest
import net.talsano.core.model.Poi
import net.talsano.core.model.PoiCategory
import net.talsano.core.network.TalsaNoApiClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The rules the map jobs rest on: clustering, category filters, counted upload failures, report counts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapRulesTest : AppTest() {
    private val categories: List<PoiCategory> by lazy {
        Gson().fromJson(backend.seed.get("poi_categories"), object : TypeToken<List<PoiCategory>>() {}.type)
    }

    private fun poi(id: Long, type: String, lat: Double, lng: Double) = Poi(id, "P$id", type, lat, lng)

    private fun signedInApi() = runBlocking {
        val token = TalsaNoApiClient(backend.baseUrl, debug = true).api.login(AuthLoginRequest("anna@talsano.test", "Radweg2024!")).data!!.token
        TalsaNoApiClient(backend.baseUrl, tokenProvider = { token }, debug = true).api
    }

    private fun jpeg(): Uri {
        val file = File(rule.activity.cacheDir, "ok.jpg")
        file.outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    // POIs sharing a screen cell merge below zoom 15 into one cluster at their centroid; a lone POI
    // keeps its category's marker; from zoom 15 on every POI is a marker.
    @Test fun clustering() {
        val pois = listOf(poi(1, "charging", 48.0, 7.8), poi(2, "service", 48.0, 7.8), poi(3, "special", 48.0, 7.8), poi(4, "lodging_hut", 47.5, 8.5))
        val far = poiDisplayGeoJson(pois, categories, 12.0)
        val cluster = far.clusterPoints.single()
        assertEquals(3, cluster.count)
        assertEquals(48.0, cluster.latitude, 1e-9)
        assertEquals(7.8, cluster.longitude, 1e-9)
        val marker = JSONObject(far.markers).getJSONArray("features").let { assertEquals(1, it.length()); it.getJSONObject(0).getJSONObject("properties") }
        assertEquals(listOf(4L, "🛏", "#9333EA"), listOf(marker.getLong("id"), marker.getString("glyph"), marker.getString("color")))

        val near = poiDisplayGeoJson(pois, categories, 15.0)
        assertTrue(near.clusterPoints.isEmpty())
        assertEquals(4, JSONObject(near.markers).getJSONArray("features").length())
    }

    // A category filter matches its own types ("both" is charging and service); no filter matches all.
    @Test fun categoryFilters() {
        val pois = listOf(poi(1, "charging", 0.0, 0.0), poi(2, "both", 0.0, 0.0), poi(3, "service", 0.0, 0.0), poi(4, "lodging_camping", 0.0, 0.0))
        fun ids(type: String?) = pois.filter { PoiFilters(type).matches(it, categories) }.map { it.id }
        assertEquals(listOf(1L, 2L, 3L, 4L), ids(null))
        assertEquals(listOf(1L, 2L), ids("charging"))
        assertEquals(listOf(2L, 3L), ids("service"))
        assertEquals(listOf(4L), ids("lodging"))
    }

    // A photo that can't be read skips only itself: the POI is stored, opened and counted as own,
    // and the failures are counted in the message — on create and on edit.
    @Test fun failedUploadsAreCounted() {
        val api = signedInApi()
        val state = mutableStateOf(MapUiState())
        val missing = Uri.fromFile(File(rule.activity.cacheDir, "missing.jpg"))
        runBlocking { coroutineScope { createPoiWithPhotos(state, api, CreatePoiRequest("Bank am Weiher", "special", 48.0, 7.8), listOf(jpeg(), missing), rule.activity) } }
        val created = state.value.selectedPoi!!
        assertEquals("POI gespeichert, 1 Foto(s) konnten nicht hochgeladen werden.", state.value.notice)
        assertEquals("Bank am Weiher", created.name)
        assertEquals(1, state.value.selectedPhotos.size)
        assertTrue(created.id in state.value.ownPoiIds)
        assertFalse(state.value.saving)

        runBlocking { updatePoiWithPhotos(CreatePoiRequest("Bank am Weiher", "special", 48.0, 7.8, description = "Schattig"), state, api, created, listOf(missing), rule.activity) }
        assertEquals("POI aktualisiert, 1 Foto(s) fehlgeschlagen.", state.value.notice)
        assertEquals("Schattig", state.value.selectedPoi!!.description)
        assertEquals(1, backend.photos.count { it.l("station_id") == created.id })
    }

    // A report raises both counts by one and opens the POI's status without reloading; a failed
    // report leaves the POI as it was.
    @Test fun reportCounts() {
        val api = TalsaNoApiClient(backend.baseUrl, debug = true).api
        val listed = poi(101, "charging", 47.9957, 7.853).copy(report_count = 4, active_report_count = 0, status = "active")
        val state = mutableStateOf(MapUiState(pois = listOf(listed), selectedPoi = listed))
        runBlocking { submitPoiReport(api, listed, "other", "Dose defekt", state) }
        val reported = state.value.selectedPoi!!
        assertEquals(listOf(5, 1), listOf(reported.report_count, reported.active_report_count))
        assertEquals("open", reported.status)
        assertEquals(reported, state.value.pois.single())

        val unknown = poi(9999, "charging", 0.0, 0.0)
        runBlocking { submitPoiReport(api, unknown, "other", "", state) }
        assertEquals(reported, state.value.selectedPoi)
        assertEquals(1, backend.reports.size)
    }
}
