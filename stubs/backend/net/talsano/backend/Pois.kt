// Stand-in for the app's server: POIs (stations) with categories, reviews, reports and multipart photo uploads.
package net.talsano.backend

import com.google.gson.JsonObject

private val POI_FIELDS = listOf("name", "type", "latitude", "longitude", "address", "city", "zip", "opening_hours", "description", "amenities")

internal fun BackendStandIn.poiRoutes() {
    on("GET", "api/v2/map/poi-categories") { ok(seed.getAsJsonArray("poi_categories")) }
    /** bounds = "south,west,north,east" (as the app's asApiBounds sends them); type = comma list of types or category ids. */
    on("GET", "api/v2/map/pois") { c ->
        val box = c.query["bounds"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
        val types = c.query["type"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.flatMap { t ->
            seed.list("poi_categories").firstOrNull { it.s("id") == t }?.getAsJsonArray("types")?.map { it.asString } ?: listOf(t)
        }?.toSet()
        val q = c.query["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val hits = pois.filter { p ->
            (box == null || (p.d("latitude")!! in box[0]..box[2] && p.d("longitude")!! in box[1]..box[3])) &&
                (types == null || p.s("type") in types) &&
                (q == null || listOf("name", "city", "address", "description", "type").any { p.s(it)?.lowercase()?.contains(q) == true })
        }
        paged(c, hits.map { poiJson(it) }, 1500)
    }
    on("GET", "api/v2/profile/stations") { c -> val m = c.member(); ok(pois.filter { it.l("created_by") == m.id }.map { poiJson(it) }) }
    on("GET", "api/v2/stations/{id}") { c -> ok(poiJson(poi(c.id))) }
    on("POST", "api/v2/stations") { c ->
        val m = c.member()
        validatePoi(c.json, true)
        val p = JsonObject().apply {
            addProperty("id", nextId()); copyKeys(c.json, POI_FIELDS)
            addProperty("status", "active"); addProperty("created_by", m.id); addProperty("created_at", now()); addProperty("updated_at", now())
        }
        pois += p
        ok(poiJson(p), "POI wurde eingetragen.", 201)
    }
    on("PUT", "api/v2/stations/{id}") { c ->
        val p = ownPoi(c)
        validatePoi(c.json, false)
        p.copyKeys(c.json, POI_FIELDS)
        p.addProperty("updated_at", now())
        ok(poiJson(p), "POI wurde aktualisiert.")
    }
    on("DELETE", "api/v2/stations/{id}") { c ->
        val p = ownPoi(c)
        pois.remove(p)
        listOf(reviews, reports, photos).forEach { list -> list.removeIf { it.l("station_id") == p.l("id") } }
        ok(null, "POI wurde gelöscht.")
    }
    on("POST", "api/v2/stations/{id}/review") { c ->
        val m = c.member()
        val p = poi(c.id)
        val rating = c.json.d("rating")?.toInt()
        invalid(err(rating == null || rating !in 1..5, "rating", "Bitte vergib 1 bis 5 Sterne."))
        reviews.removeIf { it.l("station_id") == p.l("id") && it.l("user_id") == m.id }
        reviews += obj("id" to nextId(), "station_id" to p.l("id"), "user_id" to m.id, "rating" to rating,
            "comment" to c.str("comment")?.takeIf { it.isNotEmpty() }, "author" to m.name, "created_at" to now())
        if (p.l("created_by") != m.id) notify(p.l("created_by"), "review", "Neue Bewertung", "${m.name} hat „${p.s("name")}“ mit $rating Sternen bewertet.", m, obj("station_id" to p.l("id")))
        ok(null, "Bewertung wurde gespeichert.", 201)
    }
    on("POST", "api/v2/stations/{id}/report") { c ->
        val p = poi(c.id)
        val reason = c.str("reason").orEmpty()
        invalid(err(reason.isEmpty(), "reason", "Bitte wähle einen Grund."))
        reports += obj("id" to nextId(), "station_id" to p.l("id"), "user_id" to c.viewer?.id, "reason" to reason,
            "message" to c.str("message"), "status" to "open", "created_at" to now())
        ok(null, "Danke, deine Meldung wurde gespeichert.", 201)
    }
    on("GET", "api/v2/stations/{id}/photos") { c -> val p = poi(c.id); ok(photos.filter { it.l("station_id") == p.l("id") }) }
    on("POST", "api/v2/stations/{id}/photos") { c ->
        val p = poi(c.id)
        val parts = c.parts()
        val file = parts.firstOrNull { it.name == "photo" } ?: parts.firstOrNull { it.filename != null }
        invalid(err(file == null || file.bytes.isEmpty(), "photo", "Bitte wähle ein Foto."),
            err(file != null && file.bytes.isNotEmpty() && imageType(file.bytes) == null, "photo", "Das Foto muss ein JPEG-, PNG- oder WebP-Bild sein."))
        val id = nextId()
        val type = imageType(file!!.bytes)!!
        val name = "station-${p.l("id")}-$id.${type.substringAfter('/')}"
        files["uploads/stations/$name"] = Upload(type, file.bytes)
        val photo = obj("id" to id, "station_id" to p.l("id"), "filename" to name, "original_name" to file.filename,
            "url" to "${baseUrl}uploads/stations/$name", "is_anonymous" to if (c.viewer == null) 1 else 0, "created_at" to now(),
            "user_id" to c.viewer?.id, "fields" to parts.filter { it.filename == null }.associate { it.name to it.text })
        photos += photo
        ok(photo, "Foto wurde hochgeladen.", 201)
    }
    on("DELETE", "api/v2/stations/{stationId}/photos/{photoId}") { c ->
        val m = c.member()
        val photo = photos.firstOrNull { it.l("id") == c.params[1].toLongOrNull() && it.l("station_id") == c.id } ?: notFound("Foto")
        if (photo.l("user_id") != m.id && pois.byId(c.id)?.l("created_by") != m.id && m.role != "admin") forbidden()
        photos.remove(photo)
        files.remove("uploads/stations/${photo.s("filename")}")
        ok(null, "Foto wurde gelöscht.")
    }
    on("GET", "uploads/{*}") { c ->
        val file = files["uploads/${c.params[0]}"] ?: notFound("Datei")
        Reply(200, file.bytes, file.type)
    }
}

internal fun BackendStandIn.poi(id: Long) = pois.byId(id) ?: notFound("POI")

private fun BackendStandIn.ownPoi(c: Call): JsonObject {
    val m = c.member()
    val p = poi(c.id)
    if (p.l("created_by") != m.id && m.role != "admin") forbidden()
    return p
}

private fun BackendStandIn.validatePoi(body: JsonObject, create: Boolean) {
    val types = seed.list("poi_categories").flatMap { cat -> cat.getAsJsonArray("types").map { it.asString } }
    val lat = body.d("latitude")
    val lon = body.d("longitude")
    invalid(
        err((create || body.has("name")) && body.s("name").isNullOrBlank(), "name", "Bitte gib einen Namen an."),
        err((create || body.has("type")) && body.s("type") !in types, "type", "Bitte wähle eine gültige Kategorie."),
        err((create || body.has("latitude")) && (lat == null || lat !in -90.0..90.0), "latitude", "Ungültige Position."),
        err((create || body.has("longitude")) && (lon == null || lon !in -180.0..180.0), "longitude", "Ungültige Position."),
    )
}

/** The stored POI plus the counts and lists the server derives from reviews, photos and reports. */
internal fun BackendStandIn.poiJson(p: JsonObject): JsonObject = p.deepCopy().apply {
    val id = p.l("id")
    val rv = reviews.filter { it.l("station_id") == id }
    val ph = photos.filter { it.l("station_id") == id }
    val rp = reports.filter { it.l("station_id") == id }
    addProperty("review_count", rv.size)
    addProperty("avg_rating", rv.takeIf { it.isNotEmpty() }?.map { it.d("rating")!! }?.average())
    addProperty("photos_count", ph.size)
    addProperty("first_photo_filename", ph.firstOrNull()?.s("filename"))
    addProperty("first_photo_url", ph.firstOrNull()?.s("url"))
    addProperty("report_count", rp.size)
    addProperty("active_report_count", rp.count { it.s("status") == "open" })
    addProperty("latest_report_status", rp.lastOrNull()?.s("status"))
    add("reviews", tree(rv.reversed()))
}

private fun imageType(b: ByteArray): String? = when {
    b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
    b.size > 8 && b[0] == 0x89.toByte() && String(b, 1, 3, Charsets.US_ASCII) == "PNG" -> "image/png"
    b.size > 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
    else -> null
}
