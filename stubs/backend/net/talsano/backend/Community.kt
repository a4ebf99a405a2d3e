// Stand-in for the app's server: community feed, posts, comments, reactions, friendships, member profiles and live locations.
package net.talsano.backend

import com.google.gson.JsonObject
import java.time.Instant

private const val LIVE_TTL_SECONDS = 120L

internal fun BackendStandIn.communityRoutes() {
    on("GET", "api/v2/community/feed") { c ->
        val v = c.viewer
        val q = c.query["q"]?.trim()?.lowercase().orEmpty()
        val role = c.query["role"]?.trim().orEmpty()
        val (hasRoutes, hasPlaces, onlyFriends) = Triple(c.flag("has_routes"), c.flag("has_places"), c.flag("only_friends"))
        val limit = c.query["limit"]?.toIntOrNull() ?: 36
        val others = users.filter { it.verified && it.id != v?.id }
        fun pending(from: Long?, to: Long?) = friendships.any { it.s("status") == "pending" && it.l("from") == from && it.l("to") == to }
        val members = others.filter { m ->
            (q.isEmpty() || listOf(m.name, m.hometown, m.bio).any { it?.lowercase()?.contains(q) == true }) && (role.isEmpty() || m.role == role) &&
                (!hasRoutes || routes.any { it.l("user_id") == m.id && canSee(m.id, it.s("visibility"), v) }) &&
                (!hasPlaces || pois.any { it.l("created_by") == m.id }) && (!onlyFriends || areFriends(v?.id, m.id))
        }
        val activity = posts.filter { p ->
            val author = member(p.l("user_id"))
            canSee(p.l("user_id"), p.s("visibility"), v) && (role.isEmpty() || author?.role == role) &&
                (!hasRoutes || p.l("route_id") != null) && (!hasPlaces || p.l("station_id") != null) &&
                (!onlyFriends || areFriends(v?.id, p.l("user_id"))) &&
                (q.isEmpty() || listOf(p.s("content"), p.s("location_name"), author?.name).any { it?.lowercase()?.contains(q) == true })
        }
        val live = liveFor(v)
        ok(obj(
            "members" to members.take(limit).map { memberJson(it, v) },
            "friends" to others.filter { areFriends(v?.id, it.id) }.map { memberJson(it, v) },
            "incoming" to others.filter { pending(it.id, v?.id) }.map { memberJson(it, v) },
            "outgoing" to others.filter { pending(v?.id, it.id) }.map { memberJson(it, v) },
            "activity" to activity.reversed().take(limit).map { activityJson(it, v) },
            "live_locations" to live.filter { it.l("user_id") != v?.id }.map { liveJson(it, v) },
            "own_live_location" to live.firstOrNull { it.l("user_id") == v?.id }?.let { liveJson(it, v) },
            "filters" to obj("q" to q, "role" to role, "has_routes" to hasRoutes, "has_places" to hasPlaces, "only_friends" to onlyFriends),
        ))
    }
    on("GET", "api/v2/community/users/{id}") { c ->
        val v = c.viewer
        val m = member(c.id)?.takeIf { it.verified } ?: notFound("Mitglied")
        ok(obj(
            "id" to m.id, "name" to m.name, "role" to m.role, "hometown" to m.hometown, "bio" to m.bio, "created_at" to m.createdAt,
            "is_self" to (v?.id == m.id), "friendship" to friendState(v, m.id), "stats" to statsJson(m),
            "saved_routes" to routes.filter { it.l("user_id") == m.id && canSee(m.id, it.s("visibility"), v) }.reversed().map { routeJson(it, v) },
            "recent_stations" to pois.filter { it.l("created_by") == m.id }.reversed().map { stationJson(it) },
            "posts" to posts.filter { it.l("user_id") == m.id && canSee(m.id, it.s("visibility"), v) }.reversed().map { activityJson(it, v) },
        ).apply { copyKeys(m.extras, listOf("website", "default_bike_profile", "bike_manufacturer", "bike_name", "bike_battery_wh", "bike_range_km")) })
    }

    on("POST", "api/v2/community/posts") { c ->
        val m = c.member()
        val content = c.str("content").orEmpty()
        val visibility = c.str("visibility") ?: "public"
        val routeId = c.json.l("route_id")
        val stationId = c.json.l("station_id")
        invalid(
            err(content.isEmpty() && routeId == null && stationId == null && c.str("location_name").isNullOrEmpty(), "content", "Schreib etwas oder hänge eine Tour oder einen Ort an."),
            err(content.length > 5000, "content", "Der Beitrag ist zu lang."),
            err(visibility !in listOf("public", "friends", "private"), "visibility", "Ungültige Sichtbarkeit."),
            err(routeId != null && routes.byId(routeId)?.let { canSee(it.l("user_id"), it.s("visibility"), m) } != true, "route_id", "Tour nicht gefunden."),
            err(stationId != null && pois.byId(stationId) == null, "station_id", "POI nicht gefunden."),
        )
        val post = JsonObject().apply {
            addProperty("id", nextId()); addProperty("user_id", m.id); addProperty("content", content); addProperty("visibility", visibility)
            copyKeys(c.json, listOf("route_id", "station_id", "location_name", "location_lat", "location_lng"))
            addProperty("created_at", now()); addProperty("updated_at", now())
        }
        posts += post
        ok(obj("created" to true, "post_id" to post.l("id")), "Beitrag wurde veröffentlicht.", 201)
    }
    on("PUT", "api/v2/community/posts/{id}") { c ->
        val post = ownPost(c, allowAdmin = false)
        val visibility = c.str("visibility").orEmpty()
        invalid(err(visibility !in listOf("public", "friends", "private"), "visibility", "Ungültige Sichtbarkeit."))
        post.addProperty("visibility", visibility)
        post.addProperty("updated_at", now())
        ok(obj("updated" to true, "status" to visibility), "Sichtbarkeit wurde aktualisiert.")
    }
    on("DELETE", "api/v2/community/posts/{id}") { c ->
        val post = ownPost(c, allowAdmin = true)
        posts.remove(post)
        listOf(comments, reactions).forEach { list -> list.removeIf { it.l("post_id") == post.l("id") } }
        ok(obj("deleted" to true), "Beitrag wurde gelöscht.")
    }
    on("GET", "api/v2/community/posts/{id}/comments") { c -> ok(engagementJson(visiblePost(c), c.viewer)) }
    on("POST", "api/v2/community/posts/{id}/comments") { c ->
        val m = c.member()
        val post = visiblePost(c)
        val body = c.str("body").orEmpty()
        invalid(err(body.isEmpty(), "body", "Der Kommentar ist leer."), err(body.length > 2000, "body", "Der Kommentar ist zu lang."))
        comments += obj("id" to nextId(), "post_id" to post.l("id"), "user_id" to m.id, "body" to body, "created_at" to now(), "updated_at" to now())
        if (post.l("user_id") != m.id) notify(post.l("user_id"), "community_comment", "Neuer Kommentar", "${m.name} hat deinen Beitrag kommentiert.", m)
        ok(engagementJson(post, m), "Kommentar wurde gespeichert.", 201)
    }
    on("PUT", "api/v2/community/comments/{id}") { c ->
        val m = c.member()
        val comment = comments.byId(c.id) ?: notFound("Kommentar")
        if (comment.l("user_id") != m.id) forbidden()
        val body = c.str("body").orEmpty()
        invalid(err(body.isEmpty(), "body", "Der Kommentar ist leer."), err(body.length > 2000, "body", "Der Kommentar ist zu lang."))
        comment.addProperty("body", body)
        comment.addProperty("updated_at", now())
        ok(engagementJson(posts.byId(comment.l("post_id"))!!, m), "Kommentar wurde aktualisiert.")
    }
    on("DELETE", "api/v2/community/comments/{id}") { c ->
        val m = c.member()
        val comment = comments.byId(c.id) ?: notFound("Kommentar")
        val post = posts.byId(comment.l("post_id"))!!
        if (comment.l("user_id") != m.id && post.l("user_id") != m.id && m.role != "admin") forbidden()
        comments.remove(comment)
        ok(engagementJson(post, m), "Kommentar wurde gelöscht.")
    }
    on("POST", "api/v2/community/posts/{id}/reactions") { c ->
        val m = c.member()
        val post = visiblePost(c)
        val reaction = c.str("reaction").orEmpty()
        invalid(err(reaction.isEmpty() || reaction.length > 32, "reaction", "Ungültige Reaktion."))
        reactions.removeIf { it.l("post_id") == post.l("id") && it.l("user_id") == m.id }
        reactions += obj("post_id" to post.l("id"), "user_id" to m.id, "reaction" to reaction, "created_at" to now())
        ok(engagementJson(post, m))
    }
    on("DELETE", "api/v2/community/posts/{id}/reactions") { c ->
        val m = c.member()
        val post = visiblePost(c)
        reactions.removeIf { it.l("post_id") == post.l("id") && it.l("user_id") == m.id }
        ok(engagementJson(post, m))
    }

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
        val m = c.member()
        val f = friendship(m.id, c.id) ?: notFound("Freundschaft")
        friendships.remove(f)
        ok(obj("removed" to true, "deleted" to true, "status" to "none"), "Freundschaft oder Anfrage entfernt.")
    }

    on("GET", "api/v2/community/live-map") { c ->
        val v = c.viewer
        val live = liveFor(v)
        ok(obj("locations" to live.filter { it.l("user_id") != v?.id }.map { liveJson(it, v) },
            "own_location" to live.firstOrNull { it.l("user_id") == v?.id }?.let { liveJson(it, v) },
            "ttl_seconds" to LIVE_TTL_SECONDS, "update_interval_seconds" to 15))
    }
    on("POST", "api/v2/community/live-location") { c ->
        val m = c.member()
        val lat = c.json.d("latitude")
        val lon = c.json.d("longitude")
        invalid(err(lat == null || lat !in -90.0..90.0, "latitude", "Ungültige Position."), err(lon == null || lon !in -180.0..180.0, "longitude", "Ungültige Position."))
        liveLocations.removeIf { it.l("user_id") == m.id }
        val sharing = c.json.b("is_sharing") ?: true
        val entry = JsonObject().apply {
            addProperty("user_id", m.id)
            copyKeys(c.json, listOf("latitude", "longitude", "accuracy_m", "heading_deg", "speed_kmh", "location_name"))
            addProperty("visibility", if (c.str("visibility") == "public") "public" else "friends")
            addProperty("is_sharing", sharing); addProperty("updated_at", now())
            addProperty("expires_at", Instant.now().plusSeconds(LIVE_TTL_SECONDS).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString())
        }
        if (sharing) liveLocations += entry
        ok(liveJson(entry, m), if (sharing) "Live-Standort wird geteilt." else "Live-Standort beendet.")
    }
    on("DELETE", "api/v2/community/live-location") { c ->
        val m = c.member()
        val removed = liveLocations.removeIf { it.l("user_id") == m.id }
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
    val f = v?.let { friendship(it.id, other) } ?: return obj("status" to "none", "requested_by_me" to false, "requested_by_them" to false)
    val pending = f.s("status") == "pending"
    return obj("status" to f.s("status"), "requested_by_me" to (pending && f.l("from") == v.id),
        "requested_by_them" to (pending && f.l("from") == other), "accepted_at" to f.s("accepted_at"))
}

private fun BackendStandIn.memberJson(m: Member, v: Member?) = obj(
    "id" to m.id, "name" to m.name, "role" to m.role, "hometown" to m.hometown, "bio" to m.bio, "created_at" to m.createdAt,
    "routes_count" to routes.count { it.l("user_id") == m.id && canSee(m.id, it.s("visibility"), v) },
    "places_count" to pois.count { it.l("created_by") == m.id },
    "friends_count" to friendships.count { it.s("status") == "accepted" && (it.l("from") == m.id || it.l("to") == m.id) },
    "accepted_at" to v?.let { friendship(it.id, m.id)?.s("accepted_at") },
    "last_post_at" to posts.lastOrNull { it.l("user_id") == m.id }?.s("created_at"),
    "friendship" to friendState(v, m.id),
)

private fun stationJson(p: JsonObject) = obj("id" to p.l("id"), "name" to p.s("name"), "type" to p.s("type"), "city" to p.s("city"), "address" to p.s("address"))

private fun BackendStandIn.visiblePost(c: Call) = posts.byId(c.id)?.takeIf { canSee(it.l("user_id"), it.s("visibility"), c.viewer) } ?: notFound("Beitrag")

private fun BackendStandIn.ownPost(c: Call, allowAdmin: Boolean): JsonObject {
    val m = c.member()
    val post = posts.byId(c.id) ?: notFound("Beitrag")
    if (post.l("user_id") != m.id && !(allowAdmin && m.role == "admin")) forbidden()
    return post
}

private fun BackendStandIn.engagementJson(post: JsonObject, v: Member?): JsonObject {
    val id = post.l("id")
    val own = reactions.filter { it.l("post_id") == id }
    val list = comments.filter { it.l("post_id") == id }.map { cm ->
        cm.deepCopy().apply { addProperty("user_name", member(cm.l("user_id"))?.name); addProperty("can_edit", cm.l("user_id") == v?.id) }
    }
    return obj("post_id" to id, "reaction_summary" to own.groupingBy { it.s("reaction")!! }.eachCount(), "reaction_count" to own.size,
        "my_reaction" to own.firstOrNull { it.l("user_id") == v?.id }?.s("reaction"), "comment_count" to list.size, "comments" to list)
}

private fun BackendStandIn.activityJson(p: JsonObject, v: Member?): JsonObject = engagementJson(p, v).apply {
    remove("post_id")
    val author = member(p.l("user_id"))
    val route = routes.byId(p.l("route_id"))?.takeIf { canSee(it.l("user_id"), it.s("visibility"), v) }
    val station = pois.byId(p.l("station_id"))
    addProperty("id", p.s("id")); addProperty("type", "post")
    copyKeys(p, listOf("created_at", "updated_at", "user_id", "content", "visibility", "location_name", "location_lat", "location_lng"))
    addProperty("user_name", author?.name); addProperty("user_role", author?.role)
    route?.let {
        addProperty("route_id", it.l("id")); addProperty("route_name", it.s("name")); addProperty("route_distance_km", it.d("distance_km"))
        addProperty("route_visibility", it.s("visibility"))
        add("route", obj("id" to it.l("id"), "name" to it.s("name"), "distance_km" to it.d("distance_km"), "duration_min" to it.l("duration_min"),
            "elevation_gain" to it.l("elevation_gain"), "visibility" to it.s("visibility")))
    }
    station?.let {
        addProperty("station_id", it.l("id")); addProperty("station_name", it.s("name")); addProperty("station_city", it.s("city"))
        addProperty("station_type", it.s("type")); add("station", stationJson(it))
    }
}

/** Unexpired live locations the viewer may see: public ones, friends' ones and the own one. */
private fun BackendStandIn.liveFor(v: Member?): List<JsonObject> {
    liveLocations.removeIf { Instant.parse(it.s("expires_at")).isBefore(Instant.now()) }
    return liveLocations.filter { canSee(it.l("user_id"), it.s("visibility"), v) }
}

private fun BackendStandIn.liveJson(l: JsonObject, v: Member?) = l.deepCopy().apply {
    val m = member(l.l("user_id"))
    addProperty("user_name", m?.name); addProperty("role", m?.role); addProperty("is_self", l.l("user_id") == v?.id)
}
