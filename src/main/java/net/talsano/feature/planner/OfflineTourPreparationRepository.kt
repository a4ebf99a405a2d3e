/*
 * Builds a JSON snapshot of a planned route plus a caller-supplied POI list and writes it to
 * app-private storage under offline_tours, one file per sanitized route id. prepare collects the
 * route metadata, a padded bounding box from corridorBounds, the geometry with optional per-point
 * elevation, the waypoints, the turn steps of all segments flattened into one list, and the POIs.
 * It then writes the text and returns counts plus the file size read back from disk. The object
 * keeps no mutable state, so each call rebuilds and rewrites the whole file.
 */
package net.talsano.feature.planner

import android.content.Context
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.Poi
import net.talsano.core.ui.AppI18n
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.cos

object OfflineTourPreparationRepository {
    // ca. 2 km Korridor links und rechts der aktuellen Planung.
    private const val CORRIDOR_BUFFER_METERS = 2000
    private const val FORMAT_VERSION = 1

    /**
     * Edges are in degrees of latitude and longitude; an empty route yields all four as 0.0.
     */
    data class Bounds(
        val south: Double,
        val west: Double,
        val north: Double,
        val east: Double
    ) {
        /**
         * Joins the edges in south, west, north, east order, for example "47.1,8.2,47.5,8.9".
         */
        fun asApiBounds(): String = "$south,$west,$north,$east"
    }

    /**
     * sizeBytes is read from the file after it is written, so it reflects the bytes actually on
     * disk.
     */
    data class Result(
        val file: File,
        val poiCount: Int,
        val routePointCount: Int,
        val maneuverCount: Int,
        val sizeBytes: Long
    )

    fun prepare(
        context: Context,
        route: PlannedRoute,
        pois: List<Poi>
    ): Result {
        /**
         * mkdirs creates any missing parent folders; its result is ignored, so a failure only
         * shows up when the file is written.
         */
        val root = File(context.filesDir, "offline_tours").apply { mkdirs() }
        /**
         * Every character outside letters, digits, underscore and hyphen becomes "_", so "a/b c"
         * turns into "a_b_c"; the fallback name applies only to an empty id, because replaced
         * characters are never blank.
         */
        val safeRouteId = route.id.replace(Regex("[^A-Za-z0-9_-]"), "_").take(80).ifBlank { "route" }
        /**
         * Ids that sanitize to the same name share one file, and writeText replaces whatever an
         * earlier call stored there.
         */
        val file = File(root, "$safeRouteId.json")
        val bounds = corridorBounds(route)

        val json = JSONObject().apply {
            put("format_version", FORMAT_VERSION)
            put("prepared_at_epoch_ms", System.currentTimeMillis())
            put("route_id", route.id)
            put("route_name", route.label)
            put("profile", route.profile)
            put("surface", route.surface)
            put("route_type", route.routeType)
            put("distance_m", route.summary.distance)
            put("duration_s", route.summary.duration)
            put("corridor_buffer_m", CORRIDOR_BUFFER_METERS)
            put("corridor_bounds", JSONObject().apply {
                put("south", bounds.south)
                put("west", bounds.west)
                put("north", bounds.north)
                put("east", bounds.east)
            })
            put("map_package", JSONObject().apply {
                put("status", "not_available")
                put("provider", JSONObject.NULL)
                put("package_id", JSONObject.NULL)
                put("note", "Kein eigener Stromweg-Kartenpaket-Server konfiguriert. Es werden bewusst keine OpenFreeMap-Tiles massenhaft offline geladen.")
            })
            put("geometry", JSONArray().apply {
                route.geometry.forEachIndexed { index, point ->
                    put(JSONObject().apply {
                        put("lat", point.lat)
                        put("lng", point.lng)
                        // Points beyond the end of the elevation list get no elevation key at all
                        // rather than a null.
                        route.elevations.getOrNull(index)?.let { put("elevation", it) }
                    })
                }
            })
            put("waypoints", JSONArray().apply {
                route.waypoints.forEachIndexed { index, waypoint ->
                    put(JSONObject().apply {
                        put("index", index)
                        put("name", waypoint.name)
                        put("lat", waypoint.point.lat)
                        put("lng", waypoint.point.lng)
                        // A missing poi id is written as an explicit JSON null, so the key is
                        // present on every waypoint.
                        put("poi_id", waypoint.poiId ?: JSONObject.NULL)
                    })
                }
            })
            // Steps of all segments go into one array; the segment and step indexes keep each step
            // traceable to its origin.
            put("maneuvers", JSONArray().apply {
                route.segments.forEachIndexed { segmentIndex, segment ->
                    segment.steps.forEachIndexed { stepIndex, step ->
                        put(JSONObject().apply {
                            put("segment", segmentIndex)
                            put("step", stepIndex)
                            put("type", step.type)
                            put("instruction", step.instruction)
                            put("street", step.name ?: JSONObject.NULL)
                            put("distance_m", step.distance)
                            put("duration_s", step.duration)
                            put("exit_number", step.exit_number ?: JSONObject.NULL)
                            put("way_points", JSONArray(step.way_points))
                        })
                    }
                }
            })
            put("pois", JSONArray().apply {
                pois.forEach { poi ->
                    put(JSONObject().apply {
                        put("id", poi.id)
                        put("name", poi.name)
                        put("type", poi.type)
                        put("lat", poi.latitude)
                        put("lng", poi.longitude)
                        put("address", poi.address ?: JSONObject.NULL)
                        put("city", poi.city ?: JSONObject.NULL)
                        put("zip", poi.zip ?: JSONObject.NULL)
                        put("opening_hours", poi.opening_hours ?: JSONObject.NULL)
                    })
                }
            })
        }

        file.writeText(json.toString())
        return Result(
            file = file,
            poiCount = pois.size,
            routePointCount = route.geometry.size,
            maneuverCount = route.segments.sumOf { it.steps.size },
            sizeBytes = file.length()
        )
    }

    internal fun corridorBounds(route: PlannedRoute): Bounds {
        // Falls back to the waypoint positions when the route has no geometry yet.
        val points = route.geometry.ifEmpty { route.waypoints.map { it.point } }
        if (points.isEmpty()) return Bounds(0.0, 0.0, 0.0, 0.0)
        val south = points.minOf { it.lat }
        val north = points.maxOf { it.lat }
        val west = points.minOf { it.lng }
        val east = points.maxOf { it.lng }
        val midLat = (south + north) / 2.0
        // ~111.32 km per degree; longitude degrees shrink with cos(latitude)
        val latBuffer = CORRIDOR_BUFFER_METERS / 111_320.0
        // Example: with 2000 m at midLat 60°, cos is 0.5, giving about 0.036° of longitude against
        // about 0.018° of latitude. Above roughly 78.5°, the floor of 0.2 caps the buffer at about
        // 0.09°.
        val lngBuffer = CORRIDOR_BUFFER_METERS / (111_320.0 * cos(Math.toRadians(midLat)).coerceAtLeast(0.2))
        return Bounds(
            south = south - latBuffer,
            west = west - lngBuffer,
            north = north + latBuffer,
            east = east + lngBuffer
        )
    }

    /**
     * Units step by 1024. For example, 1536 bytes gives "1.5 KB" and 3145728 gives "3.0 MB", with
     * the decimal separator taken from the app locale.
     */
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(AppI18n.locale(), "%.1f KB", bytes / 1024.0)
        else -> String.format(AppI18n.locale(), "%.1f MB", bytes / 1024.0 / 1024.0)
    }
}
