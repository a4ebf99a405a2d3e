/*
 * Keeps an active navigation route and its running progress as two JSON files in the app's private
 * files directory, and rebuilds them on restart. save writes the fully encoded route plus a fresh
 * state record. updateProgress and setAudioEnabled then rewrite only the state file, and only
 * while a readable route file with a non-blank route id exists. loadRecovery joins both files,
 * taking state values first and route-file values second, and load turns the result into a
 * GuidanceRoute. The methods that write or clear the files, and loadRecovery, are synchronized on
 * this object.
 */
package net.talsano.feature.planner

import android.content.Context
import android.location.Location
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.PlannedRoute
import net.talsano.core.model.PlannerWaypoint
import net.talsano.core.model.RouteSegment
import net.talsano.core.model.RouteStep
import net.talsano.core.model.RouteSummary
import net.talsano.core.ui.tr
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

internal object NavigationGuidanceSession {
    /**
     * Holds the encoded route under a nested "route" object, plus the active flag and timestamps.
     */
    private const val FILE_NAME = "active_navigation_guidance.json"
    /**
     * Holds the frequently rewritten progress, audio flag and last fix, tied to the route through
     * "route_id".
     */
    private const val STATE_FILE_NAME = "active_navigation_guidance_state.json"
    /**
     * Written into both files; nothing in this object reads it back when decoding.
     */
    private const val SCHEMA_VERSION = 2

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun save(context: Context, route: PlannedRoute) {
        // Must run before the route file is overwritten, so it still sees the previous route's id
        // and progress.
        val existingState = loadRecovery(context)
        // Progress is only carried over when the same route is saved again.
        val preservedProgress = existingState?.takeIf { it.route.id == route.id }
        val now = System.currentTimeMillis()
        // Re-saving the same route keeps its original start: if route "r1" started at 1000 and is
        // saved again at 5000, started_at stays 1000. A different id, or a stored start of 0, uses
        // now.
        val startedAt = preservedProgress
            ?.startedAtEpochMs
            ?.takeIf { it > 0L }
            ?: now

        val root = JSONObject().apply {
            put("schema", SCHEMA_VERSION)
            put("active", true)
            put("started_at", startedAt)
            put("updated_at", now)
            put("route", encodeRoute(route))
        }
        // The route file is written before the state file. If the process stops between the two
        // writes, the state still names the old route_id, and loadRecovery returns null for the
        // new route.
        writeAtomic(context, FILE_NAME, root)

        val initialState = JSONObject().apply {
            put("schema", SCHEMA_VERSION)
            put("active", true)
            put("route_id", route.id)
            put("started_at", startedAt)
            put("updated_at", now)
            put("progress_m", preservedProgress?.progressMeters ?: 0.0)
            put("progress_initialized", preservedProgress?.progressInitialized ?: false)
            put("audio_enabled", preservedProgress?.audioEnabled ?: true)
            // Only lat, lng and time are carried over, because the recovery state holds a GeoPoint
            // and an epoch time. Accuracy and bearing written by updateProgress are dropped here.
            preservedProgress?.lastLocation?.let { location ->
                put(
                    "last_location",
                    JSONObject().apply {
                        put("lat", location.lat)
                        put("lng", location.lng)
                        // A missing time is stored as JSON null, which loadRecovery reads as 0 and
                        // then treats as absent.
                        put("time", preservedProgress.lastLocationEpochMs ?: JSONObject.NULL)
                    }
                )
            }
        }
        writeAtomic(context, STATE_FILE_NAME, initialState)
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun updateProgress(
        context: Context,
        progressMeters: Double,
        progressInitialized: Boolean,
        location: Location? = null
    ) {
        // Without a route file, or with an unreadable one, the call does nothing, so progress sent
        // before save or after clear is ignored.
        val routeFile = File(context.filesDir, FILE_NAME)
        if (!routeFile.isFile) return
        val route = runCatching { JSONObject(routeFile.readText()) }
            .getOrNull()
            ?: return
        val routeId = route.optJSONObject("route")?.optString("id").orEmpty()
        if (routeId.isBlank()) return

        val stateFile = File(context.filesDir, STATE_FILE_NAME)
        // An unreadable state file is replaced by an empty object rather than failing, and the
        // keys below rebuild it.
        val state = runCatching {
            if (stateFile.isFile) JSONObject(stateFile.readText()) else JSONObject()
        }.getOrNull() ?: JSONObject()
        // A state that is explicitly marked inactive blocks updates. A missing "active" key counts
        // as active.
        if (state.has("active") && !state.optBoolean("active", true)) return

        state.put("schema", SCHEMA_VERSION)
        state.put("active", true)
        state.put("route_id", routeId)
        // The start time is taken from the state file first, then the route file, then the current
        // time.
        state.put("started_at", state.optLong("started_at", route.optLong("started_at", System.currentTimeMillis())))
        // Negative progress is stored as 0.0, for example -3.5 becomes 0.0.
        state.put("progress_m", progressMeters.coerceAtLeast(0.0))
        state.put("progress_initialized", progressInitialized)
        state.put("updated_at", System.currentTimeMillis())
        // The default is written only when the key is missing, so an earlier
        // setAudioEnabled(false) survives progress updates.
        if (!state.has("audio_enabled")) state.put("audio_enabled", true)
        // When no location is passed, the previously stored last_location stays as it was.
        if (location != null) {
            state.put(
                "last_location",
                JSONObject().apply {
                    put("lat", location.latitude)
                    put("lng", location.longitude)
                    // A fix time of 0 or less is replaced by the current time.
                    put("time", location.time.takeIf { it > 0L } ?: System.currentTimeMillis())
                    // Accuracy and bearing are written only when the fix reports them.
                    // loadRecovery does not read them.
                    if (location.hasAccuracy()) put("accuracy", location.accuracy.toDouble())
                    if (location.hasBearing()) put("bearing", location.bearing.toDouble())
                }
            )
        }
        writeAtomic(context, STATE_FILE_NAME, state)
    }

    /**
     * This uses the same route-file guard as updateProgress but does not check the stored active
     * flag; it always sets active to true. IOException from writeAtomic reaches the caller.
     */
    @Synchronized
    fun setAudioEnabled(context: Context, enabled: Boolean) {
        val routeFile = File(context.filesDir, FILE_NAME)
        if (!routeFile.isFile) return
        val route = runCatching { JSONObject(routeFile.readText()) }
            .getOrNull()
            ?: return
        val routeId = route.optJSONObject("route")?.optString("id").orEmpty()
        if (routeId.isBlank()) return

        val stateFile = File(context.filesDir, STATE_FILE_NAME)
        val state = runCatching {
            if (stateFile.isFile) JSONObject(stateFile.readText()) else JSONObject()
        }.getOrNull() ?: JSONObject()

        state.put("schema", SCHEMA_VERSION)
        state.put("active", true)
        state.put("route_id", routeId)
        state.put("started_at", state.optLong("started_at", route.optLong("started_at", System.currentTimeMillis())))
        state.put("audio_enabled", enabled)
        state.put("updated_at", System.currentTimeMillis())
        // Progress keys are filled only when they are missing, so an existing position is never
        // reset by toggling audio.
        if (!state.has("progress_m")) state.put("progress_m", 0.0)
        if (!state.has("progress_initialized")) state.put("progress_initialized", false)

        writeAtomic(context, STATE_FILE_NAME, state)
    }

    @Synchronized
    fun clear(context: Context) {
        // Each delete is wrapped on its own, so a failure on the route file still lets the state
        // file be deleted. The results are ignored.
        runCatching { File(context.filesDir, FILE_NAME).delete() }
        runCatching { File(context.filesDir, STATE_FILE_NAME).delete() }
    }

    /**
     * Returns null when the route file is missing, unreadable or inactive, when the route decodes
     * to fewer than two valid points, when the state names another route, or when anything throws.
     */
    @Synchronized
    fun loadRecovery(context: Context): NavigationRecoveryState? {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.isFile) return null
        return runCatching {
            val root = JSONObject(file.readText())
            if (!root.optBoolean("active", true)) return@runCatching null
            val routeJson = root.optJSONObject("route") ?: return@runCatching null
            // decodeRoute rejects routes with fewer than two finite points, so a recovered route
            // always has a drawable line.
            val route = decodeRoute(routeJson) ?: return@runCatching null
            val stateFile = File(context.filesDir, STATE_FILE_NAME)
            // Without a readable state file the route file itself serves as state.
            val state = runCatching {
                // When the state file is missing or unreadable, each lookup below reads the route
                // file twice, which gives the same result as a single read.
                if (stateFile.isFile) JSONObject(stateFile.readText()) else root
            }.getOrNull() ?: root
            if (!state.optBoolean("active", true)) return@runCatching null
            // A missing route_id defaults to the route's own id, and a blank one also passes, so
            // older state files still match.
            val stateRouteId = state.optString("route_id", route.id)
            if (stateRouteId.isNotBlank() && stateRouteId != route.id) return@runCatching null

            // last_location is taken from the state file first and then from the route file.
            val lastLocationJson = state.optJSONObject("last_location")
                ?: root.optJSONObject("last_location")
            // Progress falls back from the state file to the route file and then to 0.0, and
            // negative values become 0.0.
            val progressMeters = state.optDouble("progress_m", root.optDouble("progress_m", 0.0))
                .coerceAtLeast(0.0)
            val progressInitialized = state.optBoolean(
                "progress_initialized",
                root.optBoolean("progress_initialized", false)
            )
            val lastLocation = lastLocationJson?.let { location ->
                val lat = location.optDouble("lat", Double.NaN)
                val lng = location.optDouble("lng", Double.NaN)
                // The NaN defaults make a fix with a missing or non-numeric coordinate count as no
                // last location.
                if (!lat.isFinite() || !lng.isFinite()) return@let null
                GeoPoint(lat, lng)
            }
            // A time that is missing, 0 or negative becomes null.
            val lastLocationTime = lastLocationJson?.optLong("time", 0L)
                ?.takeIf { it > 0L }
            // Both timestamps are 0 when neither file has them.
            val startedAt = state.optLong("started_at", root.optLong("started_at", 0L))
            val updatedAt = state.optLong("updated_at", root.optLong("updated_at", 0L))
            val audioEnabled = state.optBoolean(
                "audio_enabled",
                root.optBoolean("audio_enabled", true)
            )
            NavigationRecoveryState(
                route = route,
                progressMeters = progressMeters,
                progressInitialized = progressInitialized,
                lastLocation = lastLocation,
                lastLocationEpochMs = lastLocationTime,
                startedAtEpochMs = startedAt,
                updatedAtEpochMs = updatedAt,
                audioEnabled = audioEnabled
            )
        }.getOrNull()
    }

    /**
     * A null or blank id returns false without touching the files. Otherwise the result is true
     * only when the recovery decodes and its route id equals the given id.
     */
    fun isActiveForRoute(context: Context, routeId: String?): Boolean {
        if (routeId.isNullOrBlank()) return false
        return loadRecovery(context)?.route?.id == routeId
    }

    internal fun load(context: Context): GuidanceRoute? {
        // The recovery route is preferred. Distance uses the summary value if it is above 0, else
        // the last cumulative distance along the geometry, else 0.0. Duration is clamped to at
        // least 0.
        val snapshot = loadRecovery(context)
        if (snapshot != null) {
            return GuidanceRoute(
                id = snapshot.route.id,
                label = snapshot.route.label,
                geometry = snapshot.route.geometry,
                steps = buildGuidanceSteps(snapshot.route),
                distanceMeters = snapshot.route.summary.distance
                    .takeIf { it > 0.0 }
                    ?: routeCumulativeDistances(snapshot.route.geometry).lastOrNull()
                    ?: 0.0,
                durationSeconds = snapshot.route.summary.duration.coerceAtLeast(0.0)
            )
        }
        // This path runs whenever loadRecovery returned null. Files written by save keep their
        // geometry under "route", not at the top level, so for them it also returns null.
        val file = File(context.filesDir, FILE_NAME)
        if (!file.isFile) return null
        // Files with geometry and steps at the top level are read directly.
        return runCatching {
            val root = JSONObject(file.readText())
            val geometryArray = root.optJSONArray("geometry") ?: return@runCatching null
            // Invalid points are skipped first; fewer than two that remain means no route.
            val geometry = decodeGeometry(geometryArray).takeIf { it.size >= 2 } ?: return@runCatching null
            val stepsArray = root.optJSONArray("steps") ?: JSONArray()
            val steps = buildList {
                for (index in 0 until stepsArray.length()) {
                    val item = stepsArray.optJSONObject(index) ?: continue
                    add(
                        GuidanceStep(
                            type = item.optInt("type", 6),
                            instruction = item.optString("instruction", "").ifBlank {
                                maneuverFallbackText(item.optInt("type", 6))
                            },
                            name = item.optString("name").takeIf { it.isNotBlank() && it != "null" },
                            startIndex = item.optInt("start", 0).coerceIn(0, geometry.lastIndex),
                            endIndex = item.optInt("end", 0).coerceIn(0, geometry.lastIndex),
                            exitNumber = item.optInt("exit_number", 0).takeIf { it > 0 }
                        )
                    )
                }
            }
            // If no steps decode, steps are generated from the geometry alone. A distance that is
            // missing or not above 0 is derived from the geometry, as on the recovery path.
            GuidanceRoute(
                id = root.optString("id", "active"),
                label = root.optString("label", tr("talsaNo Navigation")),
                geometry = geometry,
                steps = steps.ifEmpty { generateGuidanceSteps(geometry) },
                distanceMeters = root.optDouble("distance", 0.0)
                    .takeIf { it > 0.0 }
                    ?: routeCumulativeDistances(geometry).lastOrNull()
                    ?: 0.0,
                durationSeconds = root.optDouble("duration", 0.0).coerceAtLeast(0.0)
            )
        }.getOrNull()
    }

    /**
     * Produces the nested layout that decodeRoute reads back. Nullable fields are written as JSON
     * null, so their keys are always present.
     */
    @Throws(JSONException::class)
    private fun encodeRoute(route: PlannedRoute): JSONObject =
        JSONObject().apply {
            put("id", route.id)
            put("label", route.label)
            put("profile", route.profile)
            put("surface", route.surface)
            put("route_type", route.routeType)
            put("imported_gpx_name", route.importedGpxName ?: JSONObject.NULL)
            put(
                "geometry",
                JSONArray().apply {
                    // Each point becomes a two-element [lat, lng] array, the shape decodeGeometry
                    // expects.
                    route.geometry.forEach { point ->
                        put(JSONArray().apply {
                            put(point.lat)
                            put(point.lng)
                        })
                    }
                }
            )
            put(
                "elevations",
                JSONArray().apply {
                    // Missing elevations become JSON null, so each entry keeps the same position
                    // as its geometry point.
                    route.elevations.forEach { put(it ?: JSONObject.NULL) }
                }
            )
            put(
                "summary",
                JSONObject().apply {
                    put("distance", route.summary.distance)
                    put("duration", route.summary.duration)
                    put("ascent", route.summary.ascent ?: JSONObject.NULL)
                    put("descent", route.summary.descent ?: JSONObject.NULL)
                }
            )
            put(
                "segments",
                JSONArray().apply {
                    route.segments.forEach { segment ->
                        put(JSONObject().apply {
                            put("distance", segment.distance)
                            put("duration", segment.duration)
                            put("ascent", segment.ascent ?: JSONObject.NULL)
                            put("descent", segment.descent ?: JSONObject.NULL)
                            put(
                                "steps",
                                JSONArray().apply {
                                    segment.steps.forEach { step ->
                                        put(JSONObject().apply {
                                            put("distance", step.distance)
                                            put("duration", step.duration)
                                            put("type", step.type)
                                            put("instruction", step.instruction)
                                            put("name", step.name ?: JSONObject.NULL)
                                            put("exit_number", step.exit_number ?: JSONObject.NULL)
                                            put(
                                                "way_points",
                                                JSONArray().apply {
                                                    // way_points are written as plain integers;
                                                    // decodeRoute reads them back with optInt.
                                                    step.way_points.forEach { put(it) }
                                                }
                                            )
                                        })
                                    }
                                }
                            )
                        })
                    }
                }
            )
            put(
                "waypoints",
                JSONArray().apply {
                    route.waypoints.forEach { waypoint ->
                        put(JSONObject().apply {
                            put("id", waypoint.id)
                            put("name", waypoint.name)
                            put("source", waypoint.source)
                            // A missing POI id becomes JSON null, which decodeRoute turns back
                            // into null.
                            put("poi_id", waypoint.poiId ?: JSONObject.NULL)
                            put(
                                "point",
                                JSONArray().apply {
                                    put(waypoint.point.lat)
                                    put(waypoint.point.lng)
                                }
                            )
                        })
                    }
                }
            )
        }

    private fun decodeRoute(root: JSONObject): PlannedRoute? {
        val geometryArray = root.optJSONArray("geometry") ?: return null
        // Malformed points are dropped before the size check, so one bad entry in a two-point
        // route makes the whole route undecodable.
        val geometry = decodeGeometry(geometryArray).takeIf { it.size >= 2 } ?: return null
        val elevationsArray = root.optJSONArray("elevations")
        // Null entries and non-finite numbers both become null elevations.
        val elevations = if (elevationsArray != null) {
            List(elevationsArray.length()) { index ->
                if (elevationsArray.isNull(index)) null
                else elevationsArray.optDouble(index).takeIf(Double::isFinite)
            }
        } else {
            // Without an elevations array, every point gets a null elevation.
            List(geometry.size) { null }
        }

        // A missing summary gives 0.0 distance and duration and null ascent and descent.
        val summaryJson = root.optJSONObject("summary") ?: JSONObject()
        val summary = RouteSummary(
            distance = summaryJson.optDouble("distance", 0.0),
            duration = summaryJson.optDouble("duration", 0.0),
            ascent = summaryJson.nullableDouble("ascent"),
            descent = summaryJson.nullableDouble("descent")
        )
        val segmentsArray = root.optJSONArray("segments") ?: JSONArray()
        val segments = buildList {
            for (segmentIndex in 0 until segmentsArray.length()) {
                val segmentJson = segmentsArray.optJSONObject(segmentIndex) ?: continue
                val stepsArray = segmentJson.optJSONArray("steps") ?: JSONArray()
                val steps = buildList {
                    for (stepIndex in 0 until stepsArray.length()) {
                        // Non-object entries are skipped. Non-numeric way point entries become 0,
                        // the optInt default.
                        val stepJson = stepsArray.optJSONObject(stepIndex) ?: continue
                        val waypointsArray = stepJson.optJSONArray("way_points") ?: JSONArray()
                        val waypointIndices = buildList {
                            for (waypointIndex in 0 until waypointsArray.length()) {
                                add(waypointsArray.optInt(waypointIndex))
                            }
                        }
                        add(
                            RouteStep(
                                distance = stepJson.optDouble("distance", 0.0),
                                duration = stepJson.optDouble("duration", 0.0),
                                type = stepJson.optInt("type", 0),
                                instruction = stepJson.optString("instruction", ""),
                                name = stepJson.optString("name").takeIf { it.isNotBlank() && it != "null" },
                                way_points = waypointIndices,
                                exit_number = stepJson.optInt("exit_number", 0).takeIf { it > 0 }
                            )
                        )
                    }
                }
                add(
                    RouteSegment(
                        distance = segmentJson.optDouble("distance", 0.0),
                        duration = segmentJson.optDouble("duration", 0.0),
                        ascent = segmentJson.nullableDouble("ascent"),
                        descent = segmentJson.nullableDouble("descent"),
                        steps = steps
                    )
                )
            }
        }
        val waypointsArray = root.optJSONArray("waypoints") ?: JSONArray()
        val waypoints = buildList {
            for (index in 0 until waypointsArray.length()) {
                // Entries that are not objects or have a short point array are skipped, but the
                // default id and name still use the original array index, so the numbering can
                // have gaps.
                val item = waypointsArray.optJSONObject(index) ?: continue
                val point = item.optJSONArray("point") ?: continue
                if (point.length() < 2) continue
                add(
                    PlannerWaypoint(
                        id = item.optString("id", "wp-$index"),
                        name = item.optString("name", "Wegpunkt ${index + 1}"),
                        point = GeoPoint(point.optDouble(0), point.optDouble(1)),
                        source = item.optString("source", "custom"),
                        poiId = item.optLong("poi_id", 0L).takeIf { item.isNull("poi_id").not() && it > 0L }
                    )
                )
            }
        }

        return PlannedRoute(
            id = root.optString("id", "recovered-${System.currentTimeMillis()}"),
            label = root.optString("label", "Wiederhergestellte Navigation"),
            profile = root.optString("profile", "cycling-regular"),
            surface = root.optString("surface", "balanced"),
            routeType = root.optString("route_type", "recommended"),
            geometry = geometry,
            elevations = if (elevations.size == geometry.size) {
                elevations
            } else {
                List(geometry.size) { index -> elevations.getOrNull(index) }
            },
            summary = summary,
            segments = segments,
            waypoints = waypoints,
            importedGpxName = root.optString("imported_gpx_name").takeIf { it.isNotBlank() && it != "null" }
        )
    }

    /**
     * Entries that are not arrays, have fewer than two numbers, or hold a non-finite coordinate
     * are skipped, so the result can be shorter than the input.
     */
    private fun decodeGeometry(array: JSONArray): List<GeoPoint> =
        buildList {
            for (index in 0 until array.length()) {
                val point = array.optJSONArray(index) ?: continue
                if (point.length() < 2) continue
                val lat = point.optDouble(0, Double.NaN)
                val lng = point.optDouble(1, Double.NaN)
                if (lat.isFinite() && lng.isFinite()) add(GeoPoint(lat, lng))
            }
        }

    /**
     * Returns null for a missing key, JSON null, non-numeric text or a non-finite number.
     */
    private fun JSONObject.nullableDouble(name: String): Double? {
        if (!has(name) || isNull(name)) return null
        return optDouble(name, Double.NaN).takeIf(Double::isFinite)
    }

    // Writes to a temporary file and renames it; falls back to a direct write if the rename fails.
    @Throws(IOException::class)
    private fun writeAtomic(context: Context, fileName: String, root: JSONObject) {
        val file = File(context.filesDir, fileName)
        // The temporary name is fixed per target file. Every caller here holds the object's lock,
        // so two writes never share it at once.
        val temporary = File(context.filesDir, "$fileName.tmp")
        temporary.writeText(root.toString())
        // The old file is removed before the rename, so until the rename succeeds the data exists
        // only in the temporary file.
        if (file.exists()) file.delete()
        if (!temporary.renameTo(file)) {
            // If this direct write throws, the temporary file is left in place and the exception
            // reaches the caller.
            file.writeText(root.toString())
            temporary.delete()
        }
    }

}
