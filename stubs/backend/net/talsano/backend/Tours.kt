// Stand-in for the app's server: saved tours (routes) with bookmarks, and ride recordings with their conversion into tours.
package net.talsano.backend

import com.google.gson.JsonObject
import kotlin.math.roundToInt

private val ROUTE_FIELDS = listOf("name", "description", "distance_km", "elevation_gain", "duration_min", "difficulty", "visibility",
    "bike_profile", "surface", "route_status", "waypoints", "route_points", "station_ids")
private val VISIBILITIES = listOf("private", "friends", "public")

internal fun BackendStandIn.tourRoutes() {
    /** public=1: everybody's public tours; without it the caller's own tours (signed in) or the public ones. */
    on("GET", "api/v2/routes") { c ->
        val v = c.viewer
        val list = if (c.query["public"] == "1" || v == null) routes.filter { it.s("visibility") == "public" } else routes.filter { it.l("user_id") == v.id }
        ok(list.reversed().map { routeJson(it, v) })
    }
    on("GET", "api/v2/profile/saved-routes") { c ->
        val m = c.member()
        ok(bookmarks.filter { it.l("user_id") == m.id }.reversed().mapNotNull { routes.byId(it.l("route_id")) }
            .filter { canSee(it.l("user_id"), it.s("visibility"), m) }.map { routeJson(it, m) })
    }
    on("GET", "api/v2/routes/{id}") { c -> ok(routeJson(visibleRoute(c), c.viewer, detail = true)) }
    on("POST", "api/v2/routes") { c ->
        val m = c.member()
        validateRoute(c.json, true)
        val r = JsonObject().apply {
            addProperty("id", nextId()); addProperty("user_id", m.id); copyKeys(c.json, ROUTE_FIELDS)
            addProperty("created_at", now()); addProperty("updated_at", now())
        }
        routes += r
        ok(routeJson(r, m, detail = true), "Tour wurde gespeichert.", 201)
    }
    on("PUT", "api/v2/routes/{id}") { c ->
        val r = ownRoute(c)
        validateRoute(c.json, false)
        r.copyKeys(c.json, ROUTE_FIELDS)
        r.addProperty("updated_at", now())
        ok(routeJson(r, c.viewer, detail = true), "Tour wurde aktualisiert.")
    }
    on("DELETE", "api/v2/routes/{id}") { c ->
        val r = ownRoute(c)
        routes.remove(r)
        bookmarks.removeIf { it.l("route_id") == r.l("id") }
        recordings.filter { it.l("route_id") == r.l("id") }.forEach { it.add("route_id", null) }
        ok(null, "Tour wurde gelöscht.")
    }
    on("POST", "api/v2/routes/{id}/bookmark") { c ->
        val m = c.member()
        val r = visibleRoute(c)
        if (bookmarks.none { it.l("user_id") == m.id && it.l("route_id") == r.l("id") }) {
            bookmarks += obj("user_id" to m.id, "route_id" to r.l("id"), "created_at" to now())
        }
        ok(obj("route_id" to r.l("id"), "is_bookmarked" to true), "Tour wurde gemerkt.")
    }
    on("DELETE", "api/v2/routes/{id}/bookmark") { c ->
        val m = c.member()
        bookmarks.removeIf { it.l("user_id") == m.id && it.l("route_id") == c.id }
        ok(obj("route_id" to c.id, "is_bookmarked" to false), "Tour wurde aus der Merkliste entfernt.")
    }

    on("GET", "api/v2/recordings") { c -> val m = c.member(); ok(recordings.filter { it.l("user_id") == m.id }.reversed()) }
    on("GET", "api/v2/recordings/{id}") { c -> ok(ownRecording(c)) }
    on("DELETE", "api/v2/recordings/{id}") { c -> recordings.remove(ownRecording(c)); ok(null, "Aufzeichnung wurde gelöscht.") }
    /** "Analyse" of a recording: the z16 map tiles its track passes through, in track order. */
    on("GET", "api/v2/recordings/{id}/streetlevel-tiles") { c ->
        val tiles = ownRecording(c).list("points").map { p ->
            val lat = Math.toRadians(p.d("lat")!!)
            val x = ((p.d("lng")!! + 180) / 360 * 65536).toInt()
            x to ((1 - kotlin.math.ln(kotlin.math.tan(lat) + 1 / kotlin.math.cos(lat)) / Math.PI) / 2 * 65536).toInt()
        }.distinct()
        ok(obj("zoom" to 16, "tiles" to tiles.map { (x, y) -> obj("x" to x, "y" to y) }))
    }
    /** Saving the same client_uuid again updates that recording instead of adding a second one. */
    on("POST", "api/v2/recordings") { c ->
        val m = c.member()
        val points = c.json.list("points")
        invalid(
            err(c.str("client_uuid").isNullOrEmpty(), "client_uuid", "client_uuid fehlt."),
            err(c.str("name").isNullOrEmpty(), "name", "Bitte gib der Aufzeichnung einen Namen."),
            err(points.size < 2, "points", "Die Aufzeichnung enthält zu wenige Punkte."),
        )
        val existing = recordings.firstOrNull { it.l("user_id") == m.id && it.s("client_uuid") == c.str("client_uuid") }
        val rec = (existing ?: JsonObject().also { recordings += it }).apply {
            copyKeys(c.json, listOf("client_uuid", "name", "source_route_label", "source_route_profile", "started_at", "ended_at",
                "total_duration_sec", "moving_duration_sec", "distance_km", "avg_speed_kmh", "max_speed_kmh", "elevation_gain", "points"))
            addProperty("name", c.str("name"))
            if (existing == null) { addProperty("id", nextId()); addProperty("user_id", m.id); addProperty("created_at", now()) }
            addProperty("point_count", points.size); addProperty("updated_at", now())
        }
        ok(rec, "Aufzeichnung wurde gespeichert.", if (existing == null) 201 else 200)
    }
    on("POST", "api/v2/recordings/{id}/route") { c ->
        val rec = ownRecording(c)
        routes.byId(rec.l("route_id"))?.let { r ->
            return@on ok(obj("route_id" to r.l("id"), "recording_id" to rec.l("id"), "name" to r.s("name"), "visibility" to r.s("visibility"),
                "already_converted" to true), "Diese Aufzeichnung ist bereits als Tour gespeichert.")
        }
        val visibility = c.str("visibility") ?: "private"
        invalid(err(c.str("name").isNullOrEmpty(), "name", "Bitte gib der Tour einen Namen."),
            err(visibility !in VISIBILITIES, "visibility", "Ungültige Sichtbarkeit."))
        val points = rec.list("points").map { p -> obj("lat" to p.d("lat"), "lng" to p.d("lng"), "elevation" to p.d("elevation")) }
        val route = obj(
            "id" to nextId(), "user_id" to rec.l("user_id"), "name" to c.str("name"), "description" to c.str("description"),
            "distance_km" to (trackMeters(points) / 10.0).roundToInt() / 100.0, "elevation_gain" to climb(points.mapNotNull { it.d("elevation") }).roundToInt(),
            "duration_min" to ((rec.d("total_duration_sec") ?: 0.0) / 60).roundToInt(), "difficulty" to (c.str("difficulty") ?: "medium"),
            "visibility" to visibility, "bike_profile" to (c.str("bike_profile") ?: rec.s("source_route_profile") ?: "cycling-regular"),
            "surface" to "mixed", "route_status" to "driven", "waypoints" to listOf(points.first(), points.last()), "route_points" to points,
            "recording_id" to rec.l("id"), "created_at" to now(), "updated_at" to now(),
        )
        routes += route
        rec.addProperty("route_id", route.l("id"))
        ok(obj("route_id" to route.l("id"), "recording_id" to rec.l("id"), "name" to route.s("name"), "visibility" to visibility,
            "already_converted" to false), "Die Aufzeichnung wurde als gefahrene Tour gespeichert.", 201)
    }
}

private fun BackendStandIn.validateRoute(body: JsonObject, create: Boolean) = invalid(
    err((create || body.has("name")) && body.s("name").isNullOrBlank(), "name", "Bitte gib der Tour einen Namen."),
    err((create || body.has("visibility")) && (body.s("visibility") ?: "private") !in VISIBILITIES, "visibility", "Ungültige Sichtbarkeit."),
    err((create || body.has("route_points")) && body.list("route_points").size < 2, "route_points", "Die Tour braucht mindestens zwei Punkte."),
)

/** Public tours for everybody, friends' tours for friends, every tour for its owner. */
internal fun BackendStandIn.canSee(owner: Long?, visibility: String?, viewer: Member?) =
    visibility == "public" || (viewer != null && (viewer.id == owner || (visibility == "friends" && areFriends(viewer.id, owner))))

private fun BackendStandIn.visibleRoute(c: Call) = routes.byId(c.id)?.takeIf { canSee(it.l("user_id"), it.s("visibility"), c.viewer) } ?: notFound("Tour")

private fun BackendStandIn.ownRoute(c: Call): JsonObject {
    val m = c.member()
    val r = routes.byId(c.id) ?: notFound("Tour")
    if (r.l("user_id") != m.id) forbidden()
    return r
}

private fun BackendStandIn.ownRecording(c: Call): JsonObject {
    val m = c.member()
    return recordings.byId(c.id)?.takeIf { it.l("user_id") == m.id } ?: notFound("Aufzeichnung")
}

/** A SavedRoute: its track as waypoints (with sequence), the author, bookmark state and, in detail, the track as GPX. */
internal fun BackendStandIn.routeJson(r: JsonObject, viewer: Member?, detail: Boolean = false): JsonObject = r.deepCopy().apply {
    val points = r.list("route_points")
    remove("route_points")
    add("waypoints", tree(points.mapIndexed { i, p -> obj("latitude" to p.d("lat"), "longitude" to p.d("lng"), "elevation" to p.d("elevation"), "sequence" to i) }))
    addProperty("waypoint_count", points.size)
    addProperty("author", member(r.l("user_id"))?.name)
    addProperty("is_public", if (r.s("visibility") == "public") 1 else 0)
    val mark = bookmarks.firstOrNull { it.l("user_id") == viewer?.id && it.l("route_id") == r.l("id") }
    addProperty("is_bookmarked", mark != null)
    addProperty("bookmarked_at", mark?.s("created_at"))
    if (detail) addProperty("gpx_data", buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"talsaNo\" xmlns=\"http://www.topografix.com/GPX/1/1\">")
        append("<trk><name>").append(r.s("name").orEmpty().replace("&", "&amp;").replace("<", "&lt;")).append("</name><trkseg>")
        points.forEach { p -> append("<trkpt lat=\"${p.d("lat")}\" lon=\"${p.d("lng")}\">"); p.d("elevation")?.let { append("<ele>$it</ele>") }; append("</trkpt>") }
        append("</trkseg></trk></gpx>")
    })
}

private fun trackMeters(points: List<JsonObject>) =
    points.zipWithNext().sumOf { (a, b) -> haversine(a.d("lat")!!, a.d("lng")!!, b.d("lat")!!, b.d("lng")!!) }

internal fun climb(elevations: List<Double>) = elevations.zipWithNext().sumOf { (a, b) -> maxOf(0.0, b - a) }
