// Stand-in for the app's server: saved tours (routes) with bookmarks, ride recordings and their conversion into tours.
package net.talsano.backend

import com.google.gson.JsonObject
import kotlin.math.roundToInt

/**
 * Serves tours and ride recordings from in-memory lists, and full tours reach callers through
 * routeJson, which turns route_points into numbered waypoints and adds the author and the viewer's
 * bookmark. Reads go through visibleRoute, so a tour the caller may not see answers not found,
 * like a missing one. Edits and deletes go through ownRoute, which answers forbidden for another
 * member's tour, and a delete also drops the tour's bookmarks and unlinks recordings from it. A
 * recording becomes at most one tour: conversion stores route_id on it, and a repeat request
 * returns that tour with already_converted true. Distance is the haversine sum rounded to 10 m, so
 * 12345 m gives 12.35 km, and climb adds only the rises.
 */
private val ROUTE_FIELDS = listOf("name", "description", "distance_km", "elevation_gain", "duration_min", "difficulty", "visibility",
    "bike_profile", "surface", "route_status", "waypoints", "route_points", "station_ids")
private val VISIBILITIES = listOf("private", "friends", "public")

internal fun BackendStandIn.tourRoutes() {
    /** The caller's own tours; public=1 or signed out: everybody's public tours. */
    on("GET", "api/v2/routes") { c ->
        val v = c.viewer
        val list = if (c.query["public"] == "1" || v == null) routes.filter { it.s("visibility") == "public" } else routes.filter { it.uid == v.id }
        ok(list.reversed().map { routeJson(it, v) })
    }
    on("GET", "api/v2/profile/saved-routes") { c ->
        val m = c.member()
        ok(bookmarks.filter { it.uid == m.id }.reversed().mapNotNull { routes.byId(it.l("route_id")) }
            .filter { canSee(it.uid, it.s("visibility"), m) }.map { routeJson(it, m) })
    }
    on("GET", "api/v2/routes/{id}") { c -> ok(routeJson(visibleRoute(c), c.viewer)) }
    on("POST", "api/v2/routes") { c ->
        val m = c.member()
        validateRoute(c.json, true)
        val r = obj("id" to nextId(), "user_id" to m.id, "created_at" to now()).apply { copyKeys(c.json, ROUTE_FIELDS) }
        routes += r
        ok(routeJson(r, m), "Tour wurde gespeichert.", 201)
    }
    on("PUT", "api/v2/routes/{id}") { c ->
        val r = ownRoute(c)
        validateRoute(c.json, false)
        r.copyKeys(c.json, ROUTE_FIELDS)
        r.addProperty("updated_at", now())
        ok(routeJson(r, c.viewer), "Tour wurde aktualisiert.")
    }
    on("DELETE", "api/v2/routes/{id}") { c ->
        val r = ownRoute(c)
        routes.remove(r)
        bookmarks.removeIf { it.l("route_id") == r.id }
        recordings.filter { it.l("route_id") == r.id }.forEach { it.remove("route_id") }
        ok(null, "Tour wurde gelöscht.")
    }
    on("POST", "api/v2/routes/{id}/bookmark") { c ->
        val m = c.member()
        val r = visibleRoute(c)
        if (bookmarks.none { it.uid == m.id && it.l("route_id") == r.id }) bookmarks += obj("user_id" to m.id, "route_id" to r.id, "created_at" to now())
        ok(obj("route_id" to r.id, "is_bookmarked" to true), "Tour wurde gemerkt.")
    }
    on("DELETE", "api/v2/routes/{id}/bookmark") { c ->
        val m = c.member()
        bookmarks.removeIf { it.uid == m.id && it.l("route_id") == c.id }
        ok(obj("route_id" to c.id, "is_bookmarked" to false), "Tour wurde aus der Merkliste entfernt.")
    }

    on("GET", "api/v2/recordings") { c -> val m = c.member(); ok(recordings.filter { it.uid == m.id }.reversed()) }
    on("GET", "api/v2/recordings/{id}") { c -> ok(ownRecording(c)) }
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
        val existing = recordings.firstOrNull { it.uid == m.id && it.s("client_uuid") == c.str("client_uuid") }
        val rec = existing ?: obj("id" to nextId(), "user_id" to m.id, "created_at" to now()).also { recordings += it }
        rec.copyKeys(c.json, listOf("client_uuid", "name", "source_route_label", "source_route_profile", "started_at", "ended_at",
            "total_duration_sec", "moving_duration_sec", "distance_km", "avg_speed_kmh", "max_speed_kmh", "elevation_gain", "points"))
        rec.addProperty("point_count", points.size)
        rec.addProperty("updated_at", now())
        ok(rec, "Aufzeichnung wurde gespeichert.", if (existing == null) 201 else 200)
    }
    /** A driven tour from the recorded points: distance and climb computed from them. */
    on("POST", "api/v2/recordings/{id}/route") { c ->
        val rec = ownRecording(c)
        routes.byId(rec.l("route_id"))?.let { r ->
            return@on ok(obj("route_id" to r.id, "recording_id" to rec.id, "name" to r.s("name"), "visibility" to r.s("visibility"),
                "already_converted" to true), "Diese Aufzeichnung ist bereits als Tour gespeichert.")
        }
        val visibility = c.str("visibility") ?: "private"
        invalid(err(c.str("name").isNullOrEmpty(), "name", "Bitte gib der Tour einen Namen."), err(visibility !in VISIBILITIES, "visibility", "Ungültige Sichtbarkeit."))
        val points = rec.list("points").map { p -> obj("lat" to p.d("lat"), "lng" to p.d("lng"), "elevation" to p.d("elevation")) }
        val meters = points.zipWithNext().sumOf { (a, b) -> haversine(a.d("lat")!!, a.d("lng")!!, b.d("lat")!!, b.d("lng")!!) }
        val route = obj(
            "id" to nextId(), "user_id" to rec.uid, "name" to c.str("name"), "description" to c.str("description"),
            "distance_km" to (meters / 10).roundToInt() / 100.0, "elevation_gain" to climb(points.mapNotNull { it.d("elevation") }).roundToInt(),
            "duration_min" to ((rec.d("total_duration_sec") ?: 0.0) / 60).roundToInt(), "difficulty" to (c.str("difficulty") ?: "medium"),
            "visibility" to visibility, "bike_profile" to (c.str("bike_profile") ?: "cycling-regular"), "surface" to "mixed",
            "route_status" to "driven", "waypoints" to listOf(points.first(), points.last()), "route_points" to points,
            "recording_id" to rec.id, "created_at" to now(),
        )
        routes += route
        rec.addProperty("route_id", route.id)
        ok(obj("route_id" to route.id, "recording_id" to rec.id, "name" to route.s("name"), "visibility" to visibility, "already_converted" to false),
            "Die Aufzeichnung wurde als gefahrene Tour gespeichert.", 201)
    }
}

private fun validateRoute(body: JsonObject, create: Boolean) = invalid(
    err((create || body.has("name")) && body.s("name").isNullOrBlank(), "name", "Bitte gib der Tour einen Namen."),
    err((create || body.has("visibility")) && (body.s("visibility") ?: "private") !in VISIBILITIES, "visibility", "Ungültige Sichtbarkeit."),
    err((create || body.has("route_points")) && body.list("route_points").size < 2, "route_points", "Die Tour braucht mindestens zwei Punkte."),
)

/** Public for everybody, "friends" for friends, everything for its owner (tours, posts, live locations). */
internal fun BackendStandIn.canSee(owner: Long?, visibility: String?, viewer: Member?) =
    visibility == "public" || (viewer != null && (viewer.id == owner || (visibility == "friends" && areFriends(viewer.id, owner))))

private fun BackendStandIn.visibleRoute(c: Call) = routes.byId(c.id)?.takeIf { canSee(it.uid, it.s("visibility"), c.viewer) } ?: notFound("Tour")

private fun BackendStandIn.ownRoute(c: Call): JsonObject {
    val m = c.member()
    return (routes.byId(c.id) ?: notFound("Tour")).also { if (it.uid != m.id) forbidden() }
}

private fun BackendStandIn.ownRecording(c: Call): JsonObject {
    val m = c.member()
    return recordings.byId(c.id)?.takeIf { it.uid == m.id } ?: notFound("Aufzeichnung")
}

/** A SavedRoute: the stored track as waypoints (with sequence), the author and the viewer's bookmark. */
internal fun BackendStandIn.routeJson(r: JsonObject, viewer: Member?): JsonObject = r.deepCopy().apply {
    val points = r.list("route_points")
    remove("route_points")
    add("waypoints", tree(points.mapIndexed { i, p -> obj("latitude" to p.d("lat"), "longitude" to p.d("lng"), "elevation" to p.d("elevation"), "sequence" to i) }))
    addProperty("waypoint_count", points.size)
    addProperty("author", member(r.uid)?.name)
    addProperty("is_public", if (r.s("visibility") == "public") 1 else 0)
    val mark = bookmarks.firstOrNull { it.uid == viewer?.id && it.l("route_id") == r.id }
    addProperty("is_bookmarked", mark != null)
    addProperty("bookmarked_at", mark?.s("created_at"))
}

internal fun climb(elevations: List<Double>) = elevations.zipWithNext().sumOf { (a, b) -> maxOf(0.0, b - a) }
