// Stand-in for the app's server: community feed, posts, comments, friendships, member profiles and live locations.
package net.talsano.backend

import com.google.gson.JsonObject
import java.time.Instant

private val POST_VISIBILITIES = listOf("public", "friends", "private")

internal fun BackendStandIn.communityRoutes() {
    /** Members and posts the viewer may see, filtered by q, role, has_routes, has_places, only_friends; limit caps both lists. */
    on("GET", "api/v2/community/feed") { c ->
        val v = c.viewer
        val q = c.query["q"]?.trim()?.lowercase().orEmpty()
        val role = c.query["role"]?.trim().orEmpty()
        val limit = c.query["limit"]?.toIntOrNull() ?: 36
        fun hit(vararg texts: String?) = q.isEmpty() || texts.any { it?.lowercase()?.contains(q) == true }
        fun pending(from: Long?, to: Long?) = friendships.any { it.s("status") == "pending" && it.l("from") == from && it.l("to") == to }
        val others = users.filter { it.verified && it.id != v?.id }
        val members = others.filter { m ->
            hit(m.name, m.extras.s("hometown"), m.extras.s("bio")) && (role.isEmpty() || m.role == role) &&
                (!c.flag("has_routes") || routes.any { it.uid == m.id && canSee(m.id, it.s("visibility"), v) }) &&
                (!c.flag("has_places") || pois.any { it.l("created_by") == m.id }) && (!c.flag("only_friends") || areFriends(v?.id, m.id))
        }
        val activity = posts.filter { p ->
            val author = member(p.uid)
            canSee(p.uid, p.s("visibility"), v) && hit(p.s("content"), p.s("location_name"), author?.name) && (role.isEmpty() || author?.role == role) &&
                (!c.flag("has_routes") || p.has("route_id")) && (!c.flag("has_places") || p.has("station_id")) &&
                (!c.flag("only_friends") || areFriends(v?.id, p.uid))
        }
        val live = liveFor(v)
        ok(obj(
            "members" to members.take(limit).map { memberJson(it, v) },
            "friends" to others.filter { areFriends(v?.id, it.id) }.map { memberJson(it, v) },
            "incoming" to others.filter { pending(it.id, v?.id) }.map { memberJson(it, v) },
            "outgoing" to others.filter { pending(v?.id, it.id) }.map { memberJson(it, v) },
            "activity" to activity.reversed().take(limit).map { activityJson(it, v) },
            "live_locations" to live.filter { it.uid != v?.id }.map { liveJson(it, v) },
            "own_live_location" to live.firstOrNull { it.uid == v?.id }?.let { liveJson(it, v) },
        ))
    }
    on("GET", "api/v2/community/users/{id}") { c ->
        val v = c.viewer
        val m = member(c.id)?.takeIf { it.verified } ?: notFound("Mitglied")
        ok(obj("id" to m.id, "name" to m.name, "role" to m.role, "created_at" to m.createdAt, "is_self" to (v?.id == m.id),
            "friendship" to friendState(v, m.id), "stats" to statsJson(m),
            "saved_routes" to routes.filter { it.uid == m.id && canSee(m.id, it.s("visibility"), v) }.reversed().map { routeJson(it, v) },
            "recent_stations" to pois.filter { it.l("created_by") == m.id }.reversed().map { stationJson(it) },
            "posts" to posts.filter { it.uid == m.id && canSee(m.id, it.s("visibility"), v) }.reversed().map { activityJson(it, v) },
        ).apply { copyKeys(m.extras, listOf("hometown", "bio", "website", "default_bike_profile", "bike_manufacturer", "bike_name", "bike_battery_wh", "bike_range_km")) })
    }

    /** Needs text, a tour, a POI or a place; an attached tour must be visible to the author. */
    on("POST", "api/v2/community/posts") { c ->
        val m = c.member()
        val routeId = c.json.l("route_id")
        val stationId = c.json.l("station_id")
        invalid(
            err(c.str("content").isNullOrEmpty() && routeId == null && stationId == null && c.str("location_name").isNullOrEmpty(),
                "content", "Schreib etwas oder hänge eine Tour oder einen Ort an."),
            err((c.str("visibility") ?: "public") !in POST_VISIBILITIES, "visibility", "Ungültige Sichtbarkeit."),
            err(routeId != null && routes.byId(routeId)?.let { canSee(it.uid, it.s("visibility"), m) } != true, "route_id", "Tour nicht gefunden."),
            err(stationId != null && pois.byId(stationId) == null, "station_id", "POI nicht gefunden."),
        )
        val post = obj("id" to nextId(), "user_id" to m.id, "content" to c.str("content").orEmpty(), "visibility" to (c.str("visibility") ?: "public"), "created_at" to now())
        post.copyKeys(c.json, listOf("route_id", "station_id", "location_name", "location_lat", "location_lng"))
        posts += post
        ok(obj("created" to true, "post_id" to post.id), "Beitrag wurde veröffentlicht.", 201)
    }
    on("PUT", "api/v2/community/posts/{id}") { c ->
        val post = ownPost(c, allowAdmin = false)
        val visibility = c.str("visibility").orEmpty()
        invalid(err(visibility !in POST_VISIBILITIES, "visibility", "Ungültige Sichtbarkeit."))
        post.addProperty("visibility", visibility)
        ok(obj("updated" to true, "status" to visibility), "Sichtbarkeit wurde aktualisiert.")
    }
    on("DELETE", "api/v2/community/posts/{id}") { c ->
        val post = ownPost(c, allowAdmin = true)
        posts.remove(post)
        comments.removeIf { it.l("post_id") == post.id }
        ok(obj("deleted" to true), "Beitrag wurde gelöscht.")
    }
    on("GET", "api/v2/community/posts/{id}/comments") { c -> ok(engagementJson(visiblePost(c), c.viewer)) }
    on("POST", "api/v2/community/posts/{id}/comments") { c ->
        val m = c.member()
        val post = visiblePost(c)
        invalid(err(c.str("body").isNullOrEmpty(), "body", "Der Kommentar ist leer."))
        comments += obj("id" to nextId(), "post_id" to post.id, "user_id" to m.id, "body" to c.str("body"), "created_at" to now())
        if (post.uid != m.id) notify(post.uid, "community_comment", "Neuer Kommentar", "${m.name} hat deinen Beitrag kommentiert.", m)
        ok(engagementJson(post, m), "Kommentar wurde gespeichert.", 201)
    }
    /** Only the author edits a comment; the author, the post's author or an admin deletes it. */
    on("PUT", "api/v2/community/comments/{id}") { c ->
        val m = c.member()
        val comment = comments.byId(c.id) ?: notFound("Kommentar")
        if (comment.uid != m.id) forbidden()
        invalid(err(c.str("body").isNullOrEmpty(), "body", "Der Kommentar ist leer."))
        comment.addProperty("body", c.str("body"))
        comment.addProperty("updated_at", now())
        ok(engagementJson(posts.byId(comment.l("post_id"))!!, m), "Kommentar wurde aktualisiert.")
    }
    on("DELETE", "api/v2/community/comments/{id}") { c ->
        val m = c.member()
        val comment = comments.byId(c.id) ?: notFound("Kommentar")
        val post = posts.byId(comment.l("post_id"))!!
        if (comment.uid != m.id && post.uid != m.id && m.role != "admin") forbidden()
        comments.remove(comment)
        ok(engagementJson(post, m), "Kommentar wurde gelöscht.")
    }

    /** A request to someone who already asked the caller accepts theirs. */
    on("POST", "api/v2/community/users/{id}/friend-request") { c ->
        val m = c.member()
        val other = member(c.id)?.takeIf { it.verified } ?: notFound("Mitglied")
        if (other.id == m.id) throw ApiError(422, "Du kannst dir selbst keine Anfrage schicken.")
        val existing = friendship(m.id, other.id)
        when {
            existing?.s("status") == "accepted" -> throw ApiError(422, "Ihr seid bereits befreundet.")
            existing?.l("from") == other.id -> accept(existing, m)
            existing == null -> {
                friendships += obj("id" to nextId(), "from" to m.id, "to" to other.id, "status" to "pending", "created_at" to now())
                notify(other.id, "friend_request", "Neue Freundschaftsanfrage", "${m.name} möchte mit dir befreundet sein.", m)
            }
        }
        val status = friendship(m.id, other.id)!!.s("status")
        ok(obj("updated" to true, "status" to status), if (status == "accepted") "Ihr seid jetzt befreundet." else "Freundschaftsanfrage gesendet.")
    }
    on("POST", "api/v2/community/users/{id}/friend-accept") { c ->
        val m = c.member()
        val request = friendship(m.id, c.id)?.takeIf { it.s("status") == "pending" && it.l("from") == c.id }
            ?: throw ApiError(422, "Es gibt keine offene Anfrage von diesem Mitglied.")
        accept(request, m)
        ok(obj("updated" to true, "status" to "accepted"), "Freundschaftsanfrage angenommen.")
    }
    on("DELETE", "api/v2/community/users/{id}/friendship") { c ->
        friendships.remove(friendship(c.member().id, c.id) ?: notFound("Freundschaft"))
        ok(obj("removed" to true, "status" to "none"), "Freundschaft oder Anfrage entfernt.")
    }

    on("GET", "api/v2/community/live-map") { c ->
        val v = c.viewer
        val live = liveFor(v)
        ok(obj("locations" to live.filter { it.uid != v?.id }.map { liveJson(it, v) },
            "own_location" to live.firstOrNull { it.uid == v?.id }?.let { liveJson(it, v) }, "ttl_seconds" to 120, "update_interval_seconds" to 15))
    }
    /** Publishes the caller's position for 120 s (visibility public or friends); is_sharing=false removes it. */
    on("POST", "api/v2/community/live-location") { c ->
        val m = c.member()
        invalid(err(c.json.d("latitude")?.takeIf { it in -90.0..90.0 } == null, "latitude", "Ungültige Position."),
            err(c.json.d("longitude")?.takeIf { it in -180.0..180.0 } == null, "longitude", "Ungültige Position."))
        liveLocations.removeIf { it.uid == m.id }
        val sharing = c.json.b("is_sharing") ?: true
        val entry = obj("user_id" to m.id, "visibility" to if (c.str("visibility") == "public") "public" else "friends", "is_sharing" to sharing,
            "updated_at" to now(), "expires_at" to Instant.parse(now()).plusSeconds(120).toString())
        entry.copyKeys(c.json, listOf("latitude", "longitude", "accuracy_m", "heading_deg", "speed_kmh", "location_name"))
        if (sharing) liveLocations += entry
        ok(liveJson(entry, m), if (sharing) "Live-Standort wird geteilt." else "Live-Standort beendet.")
    }
    on("DELETE", "api/v2/community/live-location") { c ->
        val m = c.member()
        val removed = liveLocations.removeIf { it.uid == m.id }
        ok(obj("removed" to removed, "deleted" to removed, "status" to "stopped"), "Live-Standort beendet.")
    }
}

internal fun BackendStandIn.friendship(a: Long?, b: Long?) =
    friendships.firstOrNull { (it.l("from") == a && it.l("to") == b) || (it.l("from") == b && it.l("to") == a) }

internal fun BackendStandIn.areFriends(a: Long?, b: Long?) = a != null && friendship(a, b)?.s("status") == "accepted"

private fun BackendStandIn.accept(f: JsonObject, by: Member) {
    f.addProperty("status", "accepted")
    f.addProperty("accepted_at", now())
    notify(f.l("from"), "friend_accepted", "Freundschaft bestätigt", "${by.name} hat deine Freundschaftsanfrage angenommen.", by)
}

private fun BackendStandIn.friendState(v: Member?, other: Long): JsonObject {
    val f = v?.let { friendship(it.id, other) } ?: return obj("status" to "none")
    val pending = f.s("status") == "pending"
    return obj("status" to f.s("status"), "requested_by_me" to (pending && f.l("from") == v.id),
        "requested_by_them" to (pending && f.l("from") == other), "accepted_at" to f.s("accepted_at"))
}

private fun BackendStandIn.memberJson(m: Member, v: Member?) = obj(
    "id" to m.id, "name" to m.name, "role" to m.role, "hometown" to m.extras.s("hometown"), "bio" to m.extras.s("bio"), "created_at" to m.createdAt,
    "routes_count" to routes.count { it.uid == m.id && canSee(m.id, it.s("visibility"), v) },
    "places_count" to pois.count { it.l("created_by") == m.id }, "friends_count" to statsJson(m).l("friends_count"),
    "friendship" to friendState(v, m.id),
)

private fun stationJson(p: JsonObject) = obj("id" to p.id, "name" to p.s("name"), "type" to p.s("type"), "city" to p.s("city"), "address" to p.s("address"))

private fun BackendStandIn.visiblePost(c: Call) = posts.byId(c.id)?.takeIf { canSee(it.uid, it.s("visibility"), c.viewer) } ?: notFound("Beitrag")

private fun BackendStandIn.ownPost(c: Call, allowAdmin: Boolean): JsonObject {
    val m = c.member()
    return (posts.byId(c.id) ?: notFound("Beitrag")).also { if (it.uid != m.id && !(allowAdmin && m.role == "admin")) forbidden() }
}

/** CommunityEngagementResult: the post's comments, each with the author's name and can_edit for the viewer. */
private fun BackendStandIn.engagementJson(post: JsonObject, v: Member?): JsonObject {
    val list = comments.filter { it.l("post_id") == post.id }.map { cm ->
        cm.deepCopy().apply { addProperty("user_name", member(cm.uid)?.name); addProperty("can_edit", cm.uid == v?.id) }
    }
    return obj("post_id" to post.id, "comment_count" to list.size, "comments" to list)
}

/** CommunityActivity of a post: id as a string, author, attached tour (if visible) and POI, comments. */
private fun BackendStandIn.activityJson(p: JsonObject, v: Member?): JsonObject = engagementJson(p, v).apply {
    remove("post_id")
    val author = member(p.uid)
    addProperty("id", p.s("id")); addProperty("type", "post"); addProperty("user_name", author?.name); addProperty("user_role", author?.role)
    copyKeys(p, listOf("created_at", "user_id", "content", "visibility", "location_name", "location_lat", "location_lng"))
    routes.byId(p.l("route_id"))?.takeIf { canSee(it.uid, it.s("visibility"), v) }?.let {
        addProperty("route_id", it.id); addProperty("route_name", it.s("name")); addProperty("route_distance_km", it.d("distance_km"))
        addProperty("route_visibility", it.s("visibility"))
        add("route", obj("id" to it.id, "name" to it.s("name"), "distance_km" to it.d("distance_km"), "duration_min" to it.l("duration_min"),
            "elevation_gain" to it.l("elevation_gain"), "visibility" to it.s("visibility")))
    }
    pois.byId(p.l("station_id"))?.let {
        addProperty("station_id", it.id); addProperty("station_name", it.s("name")); addProperty("station_city", it.s("city"))
        addProperty("station_type", it.s("type")); add("station", stationJson(it))
    }
}

/** Unexpired live locations the viewer may see (public, friends', own). */
private fun BackendStandIn.liveFor(v: Member?): List<JsonObject> {
    liveLocations.removeIf { Instant.parse(it.s("expires_at")).isBefore(Instant.now()) }
    return liveLocations.filter { canSee(it.uid, it.s("visibility"), v) }
}

private fun BackendStandIn.liveJson(l: JsonObject, v: Member?) = l.deepCopy().apply {
    addProperty("user_name", member(l.uid)?.name); addProperty("role", member(l.uid)?.role); addProperty("is_self", l.uid == v?.id)
}
