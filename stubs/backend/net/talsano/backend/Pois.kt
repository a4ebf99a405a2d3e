// Stand-in for the app's server: POIs (stations) with categories, reviews, reports and multipart photo uploads.
package net.talsano.backend

import com.google.gson.JsonObject

/**
 * Answers the station routes from in-memory lists. A search filters pois by a
 * south,west,north,east box, by types, where a category id expands to the types listed for it, and
 * by a lowercase substring of name, city, address or description. Creating or editing a POI copies
 * only POI_FIELDS after validatePoi, which on an edit checks just the keys the body carries. A
 * second review from the same member replaces the first. An upload's type comes from its leading
 * bytes. poiJson fills a deep copy, so the counts, average rating and first photo it adds are
 * worked out on each call and are never stored.
 */
private val POI_FIELDS = listOf("name", "type", "latitude", "longitude", "address", "city", "zip", "opening_hours", "description", "amenities")

internal fun BackendStandIn.poiRoutes() {
    on("GET", "api/v2/map/poi-categories") { ok(seed.getAsJsonArray("poi_categories")) }
    /** bounds = "south,west,north,east" (as the app's asApiBounds sends them); type = comma list of types or category ids. */
    on("GET", "api/v2/map/pois") { c ->
        val box = c.query["bounds"]?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
        val types = c.query["type"]?.split(',')?.filter { it.isNotBlank() }?.flatMap { t ->
            seed.list("poi_categories").firstOrNull { it.s("id") == t.trim() }?.getAsJsonArray("types")?.map { it.asString } ?: listOf(t.trim())
        }
        val q = c.query["q"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val hits = pois.filter { p ->
            (box == null || (p.d("latitude")!! in box[0]..box[2] && p.d("longitude")!! in box[1]..box[3])) &&
                (types == null || p.s("type") in types) &&
                (q == null || listOf("name", "city", "address", "description").any { p.s(it)?.lowercase()?.contains(q) == true })
        }
        paged(c, hits.map { poiJson(it) }, 1500)
    }
    on("GET", "api/v2/profile/stations") { c -> val m = c.member(); ok(pois.filter { it.l("created_by") == m.id }.map { poiJson(it) }) }
    on("GET", "api/v2/stations/{id}") { c -> ok(poiJson(poi(c.id))) }
    on("POST", "api/v2/stations") { c ->
        val m = c.member()
        validatePoi(c.json, true)
        val p = obj("id" to nextId(), "status" to "active", "created_by" to m.id, "created_at" to now()).apply { copyKeys(c.json, POI_FIELDS) }
        pois += p
        ok(poiJson(p), "POI wurde eingetragen.", 201)
    }
    /** Only the creator or an admin may edit. */
    on("PUT", "api/v2/stations/{id}") { c ->
        val m = c.member()
        val p = poi(c.id)
        if (p.l("created_by") != m.id && m.role != "admin") forbidden()
        validatePoi(c.json, false)
        p.copyKeys(c.json, POI_FIELDS)
        p.addProperty("updated_at", now())
        ok(poiJson(p), "POI wurde aktualisiert.")
    }
    /** One review per member and POI; a new one replaces the old. */
    on("POST", "api/v2/stations/{id}/review") { c ->
        val m = c.member()
        val p = poi(c.id)
        val rating = c.json.d("rating")?.toInt()
        invalid(err(rating == null || rating !in 1..5, "rating", "Bitte vergib 1 bis 5 Sterne."))
        reviews.removeIf { it.l("station_id") == p.id && it.uid == m.id }
        reviews += obj("id" to nextId(), "station_id" to p.id, "user_id" to m.id, "rating" to rating,
            "comment" to c.str("comment")?.takeIf { it.isNotEmpty() }, "author" to m.name, "created_at" to now())
        ok(null, "Bewertung wurde gespeichert.", 201)
    }
    on("POST", "api/v2/stations/{id}/report") { c ->
        val p = poi(c.id)
        invalid(err(c.str("reason").isNullOrEmpty(), "reason", "Bitte wähle einen Grund."))
        reports += obj("id" to nextId(), "station_id" to p.id, "user_id" to c.viewer?.id, "reason" to c.str("reason"),
            "message" to c.str("message"), "status" to "open", "created_at" to now())
        ok(null, "Danke, deine Meldung wurde gespeichert.", 201)
    }
    on("GET", "api/v2/stations/{id}/photos") { c -> val p = poi(c.id); ok(photos.filter { it.l("station_id") == p.id }) }
    /** Multipart: the "photo" file part (JPEG/PNG, checked by its bytes) and text fields, kept under "fields". */
    on("POST", "api/v2/stations/{id}/photos") { c ->
        val p = poi(c.id)
        val parts = c.parts()
        val file = parts.firstOrNull { it.name == "photo" && it.bytes.isNotEmpty() }
        val type = file?.bytes?.let {
            when {
                it.size > 3 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() -> "jpeg"
                it.size > 8 && String(it, 1, 3) == "PNG" -> "png"
                else -> null
            }
        }
        invalid(err(file == null, "photo", "Bitte wähle ein Foto."), err(file != null && type == null, "photo", "Das Foto muss ein JPEG- oder PNG-Bild sein."))
        val id = nextId()
        val name = "station-${p.id}-$id.$type"
        files["uploads/stations/$name"] = Upload("image/$type", file!!.bytes)
        val photo = obj("id" to id, "station_id" to p.id, "filename" to name, "original_name" to file.filename,
            "url" to "${baseUrl}uploads/stations/$name", "is_anonymous" to if (c.viewer == null) 1 else 0, "created_at" to now(),
            "user_id" to c.viewer?.id, "fields" to parts.filter { it.filename == null }.associate { it.name to it.text })
        photos += photo
        ok(photo, "Foto wurde hochgeladen.", 201)
    }
    on("GET", "uploads/{*}") { c ->
        val file = files["uploads/${c.params[0]}"] ?: notFound("Datei")
        Reply(200, file.bytes, file.type)
    }
}

internal fun BackendStandIn.poi(id: Long) = pois.byId(id) ?: notFound("POI")

private fun BackendStandIn.validatePoi(body: JsonObject, create: Boolean) {
    val types = seed.list("poi_categories").flatMap { cat -> cat.getAsJsonArray("types").map { it.asString } }
    fun given(k: String) = create || body.has(k)
    invalid(
        err(given("name") && body.s("name").isNullOrBlank(), "name", "Bitte gib einen Namen an."),
        err(given("type") && body.s("type") !in types, "type", "Bitte wähle eine gültige Kategorie."),
        err(given("latitude") && body.d("latitude")?.takeIf { it in -90.0..90.0 } == null, "latitude", "Ungültige Position."),
        err(given("longitude") && body.d("longitude")?.takeIf { it in -180.0..180.0 } == null, "longitude", "Ungültige Position."),
    )
}

/** The stored POI plus what the server derives from its reviews, photos and reports. */
internal fun BackendStandIn.poiJson(p: JsonObject): JsonObject = p.deepCopy().apply {
    val rv = reviews.filter { it.l("station_id") == p.id }
    val ph = photos.filter { it.l("station_id") == p.id }
    val rp = reports.filter { it.l("station_id") == p.id }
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
