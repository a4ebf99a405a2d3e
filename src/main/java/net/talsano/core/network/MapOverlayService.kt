/*
 * Fetches the current rain radar index as JSON on the IO dispatcher and turns its newest frame
 * into one raster tile overlay description. The endpoint comes from a system property, with a
 * fixed default. The tile host in the response is used only if it starts with https, otherwise a
 * fixed host is used. A non-2xx status, missing radar data, an empty "past" list or a bad path
 * throws IllegalStateException, and the connection is disconnected in every case.
 */
package net.talsano.core.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.talsano.core.model.RasterOverlayTiles
import org.json.JSONObject

object MapOverlayService {
    suspend fun latestRainRadarTiles(): RasterOverlayTiles = withContext(Dispatchers.IO) {
        val connection = URL(System.getProperty("talsano.radar.url") ?: "https://api.rainviewer.com/public/weather-maps.json").openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "talsaNo-Android-v2")
        try {
            val code = connection.responseCode
            // Redirect and error codes alike end here, because the body is read only for 2xx
            // responses.
            if (code !in 200..299) error("Regenradar antwortet mit HTTP $code")
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(json)
            // A missing host, or one that is not https, falls back to the fixed tile host.
            val host = root.optString("host").takeIf { it.startsWith("https://") } ?: "https://tilecache.rainviewer.com"
            val radar = root.optJSONObject("radar") ?: error("Regenradar-Daten fehlen")
            val past = radar.optJSONArray("past") ?: error("Keine Radar-Zeitpunkte vorhanden")
            if (past.length() == 0) error("Keine Radar-Zeitpunkte vorhanden")
            // The last entry of "past" is the most recent radar frame
            val latest = past.getJSONObject(past.length() - 1)
            // The path is appended directly after the host, so it must bring its own leading
            // slash.
            val path = latest.optString("path").takeIf { it.startsWith("/") } ?: error("Ungültiger Radar-Pfad")
            RasterOverlayTiles(
                id = "weather-radar",
                urls = listOf("$host$path/512/{z}/{x}/{y}/2/1_1.png"),
                attribution = "© RainViewer",
                maxZoom = 7,
                tileSize = 512,
                opacity = 0.68f
            )
        } finally {
            // Runs after success and after every error() thrown above.
            connection.disconnect()
        }
    }
}
