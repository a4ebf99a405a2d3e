/*
 * Keeps one GPS recording in memory, publishes it through a StateFlow, and mirrors it to a JSON
 * file in the app's files directory so it can be restored after a process restart. Callers restore
 * with initialize, then drive the phase through start, pause, resume and complete, while append
 * filters each Location and folds accepted fixes into running distance, moving time, top speed and
 * climb. Every mutating method is synchronized on the object and shares the segment-break flag and
 * the last-write time. keepLocal and markSaved attach a name or server id afterwards,
 * toSaveRequest turns a snapshot into the upload payload, and clear discards everything including
 * the file.
 */
package net.talsano.feature.planner

import android.content.Context
import android.location.Location
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.talsano.core.model.NavigationRecordingPointPayload
import net.talsano.core.model.NavigationRecordingSaveRequest
import org.json.JSONArray
import org.json.JSONObject

object NavigationRecordingRepository {
    private const val ACTIVE_FILE = "navigation-recording-active.json"
    /**
     * Upper bound on stored points: append keeps the newest this many and decode reads at most
     * this many from the file, while the totals stay cumulative.
     */
    private const val MAX_POINTS = 60_000

    /**
     * Every change replaces the whole snapshot through copy, so collectors of state receive one
     * complete value per change.
     */
    private val _state = MutableStateFlow(NavigationRecordingSnapshot())
    val state: StateFlow<NavigationRecordingSnapshot> = _state.asStateFlow()

    private var initialized = false
    /**
     * When true, the next accepted fix opens a new segment and adds to no statistic. It is set by
     * pause, resume, a restored active recording, or a jump or gap in append, and cleared once
     * that fix is stored.
     */
    private var breakBeforeNextPoint = false
    /**
     * Time of the last successful file write; append writes only once 30 s have passed since it,
     * whereas the lifecycle methods always write.
     */
    private var lastPersistAtEpochMs = 0L

    @Synchronized
    fun initialize(context: Context) {
        // Runs once per process. The flag is set before reading, so an unreadable or corrupt file
        // is not retried and the state stays at the default snapshot.
        if (initialized) return
        initialized = true
        val file = File(context.filesDir, ACTIVE_FILE)
        if (!file.isFile) return
        runCatching {
            val restored = decode(JSONObject(file.readText()))
            _state.value = restored
            // A recording cut off by process death continues with a break, so the distance covered
            // while the app was gone is not counted.
            breakBeforeNextPoint = restored.phase == RecordingPhase.RECORDING ||
                restored.phase == RecordingPhase.PAUSED
        }
    }

    @Synchronized
    fun start(
        context: Context,
        routeLabel: String?,
        routeProfile: String?,
        navigationRide: Boolean = false,
    ) {
        // Restoring first marks the object initialized, so a later initialize call cannot
        // overwrite this new recording with the file's old contents.
        initialize(context)
        val now = System.currentTimeMillis()
        // A fresh snapshot with a new random id replaces any previous recording, finished or not,
        // with all statistics at their defaults.
        _state.value = NavigationRecordingSnapshot(
            clientUuid = UUID.randomUUID().toString(),
            phase = RecordingPhase.RECORDING,
            sourceRouteLabel = routeLabel,
            sourceRouteProfile = routeProfile,
            startedAtEpochMs = now,
            navigationRide = navigationRide,
        )
        lastPersistAtEpochMs = 0L
        breakBeforeNextPoint = false
        persist(context, force = true)
    }

    @Synchronized
    fun pause(context: Context) {
        val current = _state.value
        // Only a running recording can pause; a call while paused, idle or completed changes and
        // writes nothing.
        if (current.phase != RecordingPhase.RECORDING) return
        _state.value = current.copy(
            phase = RecordingPhase.PAUSED,
        )
        // The first fix after the resume must not be joined to the last fix before the pause.
        breakBeforeNextPoint = true
        persist(context, force = true)
    }

    @Synchronized
    fun resume(context: Context) {
        val current = _state.value
        if (current.phase != RecordingPhase.PAUSED) return
        _state.value = current.copy(
            phase = RecordingPhase.RECORDING,
        )
        breakBeforeNextPoint = true
        persist(context, force = true)
    }

    @Synchronized
    fun append(context: Context, location: Location) {
        val current = _state.value
        if (current.phase != RecordingPhase.RECORDING) return
        // Fixes without an accuracy value are kept; those reporting a radius above 55 m are
        // dropped outright.
        val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        if (accuracy != null && accuracy > 55.0) return

        // A location time of zero or less falls back to the wall clock, and a negative reported
        // speed is clamped to zero.
        val point = RecordedTrackPoint(
            lat = location.latitude,
            lng = location.longitude,
            elevation = if (location.hasAltitude()) location.altitude else null,
            speedMps = if (location.hasSpeed()) max(0f, location.speed).toDouble() else null,
            accuracyM = accuracy,
            recordedAtEpochMs = location.time.takeIf { it > 0 } ?: System.currentTimeMillis(),
            segmentStart = current.points.isEmpty() || breakBeforeNextPoint,
        )

        // Absolute speed ceiling: a fix reporting more than 25 m/s is
        // dropped before it can start a segment.
        if ((point.speedMps ?: 0.0) > 25.0) return

        val previous = current.points.lastOrNull()
        if (previous != null) {
            if (!point.segmentStart) {
                // A clock that runs backwards counts as zero elapsed time, and then the reported
                // speed, or zero, stands in for the inferred one.
                val deltaMs = (point.recordedAtEpochMs - previous.recordedAtEpochMs).coerceAtLeast(0L)
                val distance = haversineMeters(previous.lat, previous.lng, point.lat, point.lng)
                val inferredSpeed = if (deltaMs > 0L) distance / (deltaMs / 1000.0) else point.speedMps ?: 0.0
                // A rejected fix is not stored, so the next fix is still measured against the same
                // previous point. Limits: 25 m/s inferred speed; after a jump over 500 m or a gap over
                // 180 s the fix starts a new segment instead, so later fixes are measured from it.
                if (inferredSpeed > 25.0 && deltaMs <= 180_000L) return
                // Setting the flag and re-entering append rebuilds the same fix with segmentStart
                // true, so the inner call takes the segment-boundary branch, stores it without
                // statistics and persists; the recursion goes only one level deep.
                if (distance > 500.0 || deltaMs > 180_000L) {
                    breakBeforeNextPoint = true
                    return append(context, location)
                }

                // Ignore small accuracy-scaled jitter while neither fix
                // reports real movement.
                val previousAccuracy = previous.accuracyM ?: accuracy ?: 0.0
                // Example: accuracies of 10 m and 20 m give 20 × 0.32 = 6.4 m; 30 m would give 9.6
                // m but is capped at 8 m; 4 m gives 1.28 m and is raised to the 1.8 m floor.
                val jitterDistanceM = max(
                    1.8,
                    min(8.0, max(previousAccuracy, accuracy ?: 0.0) * 0.32),
                )
                val signalSpeed = max(previous.speedMps ?: 0.0, point.speedMps ?: 0.0)
                if (distance < jitterDistanceM && signalSpeed < 0.8) return

                // Distance counts from 0.5 m/s but moving time needs 0.8 m/s, so a step between
                // the two adds metres without adding seconds.
                val isMoving = inferredSpeed >= 0.8 || signalSpeed >= 0.8
                val addedDistance = if (inferredSpeed >= 0.5 || signalSpeed >= 0.5) distance else 0.0
                // Whole seconds, truncated: a 2,700 ms step adds 2 s, and a step under 1 s adds
                // nothing.
                val addedMovingDuration = if (
                    isMoving && deltaMs in 1_000L..180_000L
                ) {
                    (deltaMs / 1_000L).toInt()
                } else 0
                val verticalGain = run {
                    val elevation = point.elevation
                    val previousElevation = previous.elevation
                    if (elevation == null || previousElevation == null) 0.0 else elevation - previousElevation
                }
                // Only rises between 1.2 m and 50 m count, so descents and tiny or huge changes
                // are ignored: 100.0 → 101.5 adds 1.5 m, while 100.0 → 100.9 adds nothing.
                val verifiedElevationGain = if (verticalGain in 1.2..50.0) verticalGain else 0.0
                // takeLast drops the oldest points beyond MAX_POINTS, but the totals keep what
                // those points contributed.
                _state.value = current.copy(
                    movingDurationSec = current.movingDurationSec + addedMovingDuration,
                    distanceMeters = current.distanceMeters + addedDistance,
                    maxSpeedMps = max(current.maxSpeedMps, max(inferredSpeed, point.speedMps ?: 0.0)),
                    elevationGainMeters = current.elevationGainMeters + verifiedElevationGain,
                    points = (current.points + point).takeLast(MAX_POINTS),
                )
            } else {
                // Segment boundary (after pause/resume): keep the jump out
                // of every statistic.
                breakBeforeNextPoint = false
                _state.value = current.copy(points = (current.points + point).takeLast(MAX_POINTS))
            }
        } else {
            breakBeforeNextPoint = false
            // The first fix of a recording has nothing to measure against, so it only seeds the
            // list.
            _state.value = current.copy(points = listOf(point))
        }

        val now = System.currentTimeMillis()
        // Regular fixes are written to disk at most about every 30 s; a forced write from a
        // lifecycle method also restarts this interval.
        persist(context, force = now - lastPersistAtEpochMs >= 30_000L)
    }

    @Synchronized
    fun complete(context: Context): NavigationRecordingSnapshot {
        val current = _state.value
        // Completing twice, or before any start, returns the snapshot unchanged, so the end time
        // is set only once.
        if (current.phase == RecordingPhase.IDLE || current.phase == RecordingPhase.COMPLETED) {
            return current
        }
        val completed = current.copy(
            phase = RecordingPhase.COMPLETED,
            endedAtEpochMs = System.currentTimeMillis(),
        )
        _state.value = completed
        persist(context, force = true)
        return completed
    }

    @Synchronized
    fun keepLocal(context: Context, name: String) {
        val current = _state.value
        // Only the name changes: a blank or whitespace-only name is stored as null and the phase
        // is left as it is.
        _state.value = current.copy(name = name.trim().ifEmpty { null })
        persist(context, force = true)
    }

    @Synchronized
    fun markSaved(context: Context, serverId: Long, name: String? = null) {
        val current = _state.value
        // A null or blank name keeps the existing name instead of erasing it.
        _state.value = current.copy(
            savedServerId = serverId,
            name = name?.trim()?.ifEmpty { null } ?: current.name,
        )
        persist(context, force = true)
    }

    @Synchronized
    fun clear(context: Context) {
        // Resets memory to an empty snapshot; a failed delete is ignored, and initialized stays
        // true, so the file is not read again in this process.
        _state.value = NavigationRecordingSnapshot()
        breakBeforeNextPoint = false
        lastPersistAtEpochMs = 0L
        runCatching { File(context.filesDir, ACTIVE_FILE).delete() }
    }

    /**
     * Not synchronized: it works from the passed snapshot, plus the clock when that snapshot has
     * no end time yet.
     */
    fun toSaveRequest(
        snapshot: NavigationRecordingSnapshot,
        name: String,
    ): NavigationRecordingSaveRequest {
        // A recording that has not been completed is sent as ending now.
        val endedAt = snapshot.endedAtEpochMs ?: System.currentTimeMillis()
        // Units change here: metres to kilometres, m/s to km/h by × 3.6 (10 m/s → 36 km/h), climb
        // rounded to whole metres, and times as UTC ISO-8601 instants.
        return NavigationRecordingSaveRequest(
            client_uuid = snapshot.clientUuid,
            name = name,
            source_route_label = snapshot.sourceRouteLabel,
            source_route_profile = snapshot.sourceRouteProfile,
            started_at = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(snapshot.startedAtEpochMs)),
            ended_at = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(endedAt)),
            total_duration_sec = snapshot.totalDurationSec(endedAt),
            moving_duration_sec = snapshot.movingDurationSec,
            distance_km = snapshot.distanceMeters / 1_000.0,
            avg_speed_kmh = snapshot.averageSpeedKmh(),
            max_speed_kmh = snapshot.maxSpeedMps * 3.6,
            elevation_gain = snapshot.elevationGainMeters.roundToInt(),
            points = snapshot.serverSavablePoints().map { point ->
                NavigationRecordingPointPayload(
                    lat = point.lat,
                    lng = point.lng,
                    elevation = point.elevation,
                    speed_mps = point.speedMps,
                    accuracy_m = point.accuracyM,
                    recorded_at = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(point.recordedAtEpochMs)),
                    segment_start = point.segmentStart,
                )
            },
        )
    }

    private fun persist(context: Context, force: Boolean) {
        // A non-forced call writes nothing; the caller decides the throttling.
        if (!force) return
        val target = File(context.filesDir, ACTIVE_FILE)
        // The data goes to a temp file first and is then renamed, so a write that fails midway
        // never replaces the saved file. Any I/O error is swallowed and the in-memory state
        // carries on.
        val temp = File(context.filesDir, "$ACTIVE_FILE.tmp")
        runCatching {
            temp.writeText(encode(_state.value).toString())
            if (target.exists()) target.delete()
            if (temp.renameTo(target)) {
                // Only a successful rename counts as a write, so after a failure the 30 s throttle
                // stays open and the next append tries again.
                lastPersistAtEpochMs = System.currentTimeMillis()
            }
        }
    }

    /**
     * Nullable fields go through JSONObject.put with a null value, which leaves the key out;
     * decode reads a missing key back as null.
     */
    private fun encode(snapshot: NavigationRecordingSnapshot): JSONObject = JSONObject().apply {
        put("client_uuid", snapshot.clientUuid)
        put("phase", snapshot.phase.name)
        put("name", snapshot.name)
        put("source_route_label", snapshot.sourceRouteLabel)
        put("source_route_profile", snapshot.sourceRouteProfile)
        put("started_at_ms", snapshot.startedAtEpochMs)
        put("ended_at_ms", snapshot.endedAtEpochMs)
        put("moving_duration_sec", snapshot.movingDurationSec)
        put("distance_m", snapshot.distanceMeters)
        put("max_speed_mps", snapshot.maxSpeedMps)
        put("elevation_gain_m", snapshot.elevationGainMeters)
        put("saved_server_id", snapshot.savedServerId)
        put("navigation_ride", snapshot.navigationRide)
        put(
            "points",
            JSONArray().apply {
                snapshot.points.forEach { point ->
                    put(
                        JSONObject().apply {
                            put("lat", point.lat)
                            put("lng", point.lng)
                            put("elevation", point.elevation)
                            put("speed_mps", point.speedMps)
                            put("accuracy_m", point.accuracyM)
                            put("recorded_at_ms", point.recordedAtEpochMs)
                            put("segment_start", point.segmentStart)
                        }
                    )
                }
            },
        )
    }

    private fun decode(json: JSONObject): NavigationRecordingSnapshot {
        val pointsJson = json.optJSONArray("points") ?: JSONArray()
        val points = buildList {
            // Reads at most the first MAX_POINTS entries. Entries that are not objects, or whose
            // coordinates are not finite and in range, are skipped; a missing coordinate reads as
            // NaN and is skipped too.
            for (index in 0 until minOf(pointsJson.length(), MAX_POINTS)) {
                val item = pointsJson.optJSONObject(index) ?: continue
                // Accept both `lat`/`lng` and `latitude`/`longitude` keys.
                val lat = if (item.has("lat")) item.optDouble("lat") else item.optDouble("latitude")
                val lng = if (item.has("lng")) item.optDouble("lng") else item.optDouble("longitude")
                if (
                    !lat.isFinite() || !lng.isFinite() ||
                    lat !in -90.0..90.0 || lng !in -180.0..180.0
                ) continue
                // A missing or non-positive timestamp falls back to load time, and segment_start
                // defaults to true only for the first array entry.
                add(
                    RecordedTrackPoint(
                        lat = lat,
                        lng = lng,
                        // Non-finite values can't be written back as JSON;
                        // drop them when loading.
                        elevation = item.optNullableDouble("elevation")?.takeIf(Double::isFinite),
                        speedMps = item.optNullableDouble("speed_mps")?.takeIf(Double::isFinite),
                        accuracyM = item.optNullableDouble("accuracy_m")?.takeIf(Double::isFinite),
                        recordedAtEpochMs = item.optLong("recorded_at_ms").takeIf { it > 0L }
                            ?: System.currentTimeMillis(),
                        segmentStart = item.optBoolean("segment_start", index == 0),
                    ),
                )
            }
        }
        // isNull is true for both a missing key and JSON null, so an absent end time or server id
        // decodes as null.
        return NavigationRecordingSnapshot(
            clientUuid = json.optString("client_uuid"),
            phase = runCatching {
                // A missing phase defaults to IDLE, and an unrecognised name makes valueOf throw,
                // which also yields IDLE.
                RecordingPhase.valueOf(json.optString("phase", RecordingPhase.IDLE.name))
            }.getOrDefault(RecordingPhase.IDLE),
            name = json.optNullableString("name"),
            sourceRouteLabel = json.optNullableString("source_route_label"),
            sourceRouteProfile = json.optNullableString("source_route_profile"),
            startedAtEpochMs = json.optLong("started_at_ms"),
            endedAtEpochMs = if (json.isNull("ended_at_ms")) null else json.optLong("ended_at_ms"),
            movingDurationSec = json.optInt("moving_duration_sec"),
            distanceMeters = json.optDouble("distance_m"),
            maxSpeedMps = json.optDouble("max_speed_mps"),
            elevationGainMeters = json.optDouble("elevation_gain_m"),
            points = points,
            savedServerId = if (json.isNull("saved_server_id")) null else json.optLong("saved_server_id"),
            navigationRide = json.optBoolean("navigation_ride", false),
        )
    }

    private fun JSONObject.optNullableDouble(key: String): Double? =
        if (!has(key) || isNull(key)) null else optDouble(key)

    /**
     * Blank strings, as well as missing or null keys, come back as null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Treats the Earth as a sphere with a mean radius of 6,371 km.
        val earthRadiusM = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(Math.toRadians(lat1)) *
            cos(Math.toRadians(lat2)) *
            sin(dLng / 2.0) *
            sin(dLng / 2.0)
        // Clamping 1 − a at zero keeps rounding from taking the square root of a negative number.
        // Example: 0.001° of latitude comes out at about 111 m.
        return earthRadiusM * 2.0 * atan2(sqrt(a), sqrt(max(0.0, 1.0 - a)))
    }
}
