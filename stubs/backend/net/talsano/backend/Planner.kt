// Stand-in for the app's server: a plain routing engine (straight, densified segments between the given points,
// haversine distances, fixed speed per profile, a step per waypoint, seed terrain elevations, round trips around the start),
// geocoding against the seed's places and the POIs, the planner config and a RainViewer-like radar feed.
// Also two outside servers the app calls directly: the public geocoder's free-text (geocoder/api?q=) and structured
// (geocoder/structured?street=&housenumber=&postcode=&city=) search over the seed's addresses, answering GeoJSON features
// with the fields PublicGeocoder reads, and topographic map tiles (topo/{z}/{x}/{y}.png) as one plain placeholder tile.
package net.talsano.backend

import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

private const val EARTH_M = 6_371_000.0
private val PROFILES = linkedMapOf(
    "cycling-regular" to ("Trekkingrad" to 16.0), "cycling-electric" to ("E-Bike" to 22.0), "cycling-road" to ("Rennrad" to 25.0),
    "cycling-mountain" to ("Mountainbike" to 13.0), "foot-walking" to ("Zu Fuß" to 4.5),
)
private val COMPASS = listOf("Norden", "Nordosten", "Osten", "Südosten", "Süden", "Südwesten", "Westen", "Nordwesten")
private val TURN_TEXT = mapOf(0 to "Links abbiegen", 1 to "Rechts abbiegen", 2 to "Scharf links abbiegen", 3 to "Scharf rechts abbiegen",
    4 to "Leicht links halten", 5 to "Leicht rechts halten", 6 to "Geradeaus weiterfahren", 9 to "Wenden")

internal fun BackendStandIn.plannerRoutes() {
    on("GET", "api/v2/planner/config") {
        fun choices(vararg c: Pair<String, String>) = c.map { obj("id" to it.first, "label" to it.second) }
        ok(obj("profiles" to choices(*PROFILES.map { it.key to it.value.first }.toTypedArray()),
            "route_types" to choices("recommended" to "Empfohlen", "fastest" to "Schnellste", "shortest" to "Kürzeste"),
            "surface_preferences" to choices("mixed" to "Gemischt", "paved" to "Asphalt bevorzugt", "unpaved" to "Schotter erlaubt"),
            "supports" to mapOf("round_trip" to true, "elevation" to true, "alternatives" to true)))
    }
    on("POST", "api/v2/planner/route") { c -> raw(planRoute(c.json)) }
    on("POST", "api/v2/planner/geocode") { c ->
        val words = norm(c.str("text").orEmpty()).split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        val focus = c.json.o("focus_point")
        val hits = if (words.joinToString("").length < 2) emptyList() else places().filter { f ->
            val p = f.o("properties")!!
            val hay = norm(listOf("label", "name", "street", "housenumber", "postalcode", "city", "locality").joinToString(" ") { p.s(it).orEmpty() })
            words.all { hay.contains(it) }
        }
        val sorted = hits.sortedWith(compareBy({ !norm(it.o("properties")!!.s("name").orEmpty()).startsWith(words.first()) },
            { f -> focus?.let { distanceTo(f, it.d("lat")!!, it.d("lng")!!) } ?: 0.0 }))
        raw(obj("type" to "FeatureCollection", "features" to sorted.take((c.json.d("size") ?: 8.0).toInt())))
    }
    on("POST", "api/v2/planner/reverse") { c ->
        val lat = c.json.d("lat") ?: 0.0
        val lng = c.json.d("lng") ?: 0.0
        val near = places().map { it to distanceTo(it, lat, lng) }.filter { it.second < 5_000 }.sortedBy { it.second }
        raw(obj("type" to "FeatureCollection", "features" to near.take((c.json.d("size") ?: 1.0).toInt()).map { it.first }))
    }
    /** RainViewer-like feed; the last "past" frame is the newest. */
    on("GET", "radar/weather-maps.json") {
        val t = Instant.now().epochSecond / 600 * 600
        raw(obj("version" to "2.0", "generated" to Instant.now().epochSecond, "host" to baseUrl.trimEnd('/'),
            "radar" to obj("past" to (3 downTo 0).map { obj("time" to t - it * 600, "path" to "/radar/tiles/${t - it * 600}") }, "nowcast" to emptyList<Any>())))
    }
    /** The public geocoder: every word of q, or each given structured field, must match a seed address. */
    on("GET", "geocoder/api") { c ->
        val words = norm(c.query["q"].orEmpty()).split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
        addresses(c) { a -> words.all { w -> listOf("street", "housenumber", "postcode", "city").any { norm(a.s(it).orEmpty()).contains(w) } } }
    }
    on("GET", "geocoder/structured") { c ->
        addresses(c) { a ->
            listOf("street", "housenumber", "postcode").all { k -> c.query[k].isNullOrBlank() || norm(a.s(k).orEmpty()) == norm(c.query[k]!!) } &&
                norm(a.s("city").orEmpty()).contains(norm(c.query["city"].orEmpty()))
        }
    }
    // Any z/x/y gets the same solid-colour 256 px PNG from TILE, unlike a real topographic tile
    // server, which draws the map area of the requested tile.
    on("GET", "topo/{z}/{x}/{y}.png") { Reply(200, TILE, "image/png") }
}

/** Seed addresses matching [test] as the geocoder's features, nearest to lat/lon first, at most limit. */
private fun BackendStandIn.addresses(c: Call, test: (JsonObject) -> Boolean): Reply {
    val hits = seed.list("addresses").filter(test).map { a ->
        feature(a.d("lat")!!, a.d("lon")!!, obj("street" to a.s("street"), "housenumber" to a.s("housenumber"), "postcode" to a.s("postcode"),
            "city" to a.s("city"), "country" to "Deutschland", "countrycode" to "DE"))
    }
    val lat = c.query["lat"]?.toDoubleOrNull()
    val lon = c.query["lon"]?.toDoubleOrNull()
    val sorted = if (lat != null && lon != null) hits.sortedBy { distanceTo(it, lat, lon) } else hits
    return raw(obj("type" to "FeatureCollection", "features" to sorted.take(c.query["limit"]?.toIntOrNull() ?: 15)))
}

/** A plain placeholder map tile: 256 px of one solid colour, made once. */
private val TILE: ByteArray by lazy {
    val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color(196, 214, 180); fillRect(0, 0, 256, 256); dispose() }
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

private fun BackendStandIn.planRoute(req: JsonObject): JsonObject {
    val profile = req.s("profile") ?: "cycling-regular"
    val speed = PROFILES[profile]?.second ?: throw ApiError(400, "Unbekanntes Profil: $profile")
    val given = req.getAsJsonArray("coordinates")?.map { it.asJsonArray.let { a -> a[1].asDouble to a[0].asDouble } }.orEmpty()
    if (given.any { (lat, lon) -> lat !in -90.0..90.0 || lon !in -180.0..180.0 }) throw ApiError(400, "Ungültige Koordinaten.")
    val round = req.o("options")?.o("round_trip")
    val stops = if (round != null) {
        if (given.isEmpty()) throw ApiError(400, "Für eine Rundtour fehlt der Startpunkt.")
        val length = round.d("length") ?: 0.0
        if (length !in 3_000.0..200_000.0) throw ApiError(400, "Die Rundtour muss zwischen 3 und 200 km lang sein (length in Metern).")
        roundTrip(given[0], length, (round.d("points") ?: 5.0).toInt().coerceIn(3, 12), round.d("seed")?.toInt() ?: 0)
    } else {
        if (given.size < 2) throw ApiError(400, "Es werden mindestens Start und Ziel benötigt.")
        if (given.size > 25) throw ApiError(400, "Höchstens 25 Wegpunkte sind möglich.")
        given
    }
    // Densify: a point about every 50 m along each straight leg.
    val line = mutableListOf(stops[0])
    val wayPoints = mutableListOf(0)
    stops.zipWithNext().forEach { (a, b) ->
        val n = maxOf(1, ceil(haversine(a.first, a.second, b.first, b.second) / 50.0).toInt())
        for (k in 1..n) line += (a.first + (b.first - a.first) * k / n) to (a.second + (b.second - a.second) * k / n)
        wayPoints += line.lastIndex
    }
    val ele = line.map { (lat, lon) -> (elevation(lat, lon) * 10).roundToInt() / 10.0 }
    val mps = speed / 3.6
    val segments = wayPoints.zipWithNext().mapIndexed { leg, (from, to) ->
        val meters = (from until to).sumOf { haversine(line[it].first, line[it].second, line[it + 1].first, line[it + 1].second) }
        val heading = bearing(stops[leg], stops[leg + 1])
        val type = if (leg == 0) 11 else turnType(bearing(stops[leg - 1], stops[leg]), heading)
        val text = (if (leg == 0) "Losfahren" else TURN_TEXT[type]!!) + " Richtung ${COMPASS[((heading + 22.5) / 45).toInt() % 8]}"
        val steps = mutableListOf(obj("distance" to r1(meters), "duration" to r1(meters / mps), "type" to type, "instruction" to text, "way_points" to listOf(from, to)))
        if (to == line.lastIndex) steps += obj("distance" to 0.0, "duration" to 0.0, "type" to 10,
            "instruction" to if (round != null) "Zurück am Start" else "Ziel erreicht", "way_points" to listOf(to, to))
        val legEle = ele.subList(from, to + 1)
        obj("distance" to r1(meters), "duration" to r1(meters / mps), "ascent" to r1(climb(legEle)), "descent" to r1(climb(legEle.reversed())), "steps" to steps)
    }
    val total = segments.sumOf { it.d("distance")!! }
    val coords = line.mapIndexed { i, (lat, lon) -> listOf(r6(lon), r6(lat)) + if (req.b("elevation") != false) listOf(ele[i]) else emptyList() }
    return obj("type" to "FeatureCollection", "features" to listOf(obj("type" to "Feature", "geometry" to obj("type" to "LineString", "coordinates" to coords),
        "properties" to obj("summary" to obj("distance" to r1(total), "duration" to r1(total / mps), "ascent" to r1(climb(ele)), "descent" to r1(climb(ele.reversed()))),
            "segments" to segments, "way_points" to wayPoints))), "metadata" to obj("query" to obj("profile" to profile, "preference" to req.s("preference"))))
}

/** A polygon of [points] corners on a circle through the start whose perimeter is [length] metres, back to the start. */
private fun roundTrip(start: Pair<Double, Double>, length: Double, points: Int, seed: Int): List<Pair<Double, Double>> {
    val radius = length / (2 * points * sin(PI / points))
    val direction = (seed * 137.5) % 360
    val center = destination(start, direction, radius)
    return (0 until points).map { if (it == 0) start else destination(center, direction + 180 + it * 360.0 / points, radius) } + listOf(start)
}

/** Seed terrain: base height plus gaussian hills. */
private fun BackendStandIn.elevation(lat: Double, lon: Double): Double {
    val terrain = seed.o("terrain") ?: return 0.0
    return (terrain.d("base_m") ?: 0.0) + terrain.list("hills").sumOf { h ->
        val d = haversine(lat, lon, h.d("lat")!!, h.d("lon")!!) / (h.d("radius_m") ?: 1000.0)
        (h.d("height_m") ?: 0.0) * exp(-d * d)
    }
}

/** Seed places and POIs as geocode features. */
private fun BackendStandIn.places(): List<JsonObject> = seed.list("places").map { p ->
    val street = listOfNotNull(p.s("street"), p.s("housenumber")).joinToString(" ")
    val label = listOf(p.s("name").orEmpty(), street, listOfNotNull(p.s("postalcode"), p.s("city")).joinToString(" ")).filter { it.isNotBlank() }.distinct().joinToString(", ")
    feature(p.d("lat")!!, p.d("lon")!!, obj("label" to label, "name" to p.s("name"), "street" to p.s("street"), "housenumber" to p.s("housenumber"),
        "postalcode" to p.s("postalcode"), "locality" to p.s("city"), "city" to p.s("city"), "country" to (p.s("country") ?: "Deutschland")))
} + pois.map { p ->
    feature(p.d("latitude")!!, p.d("longitude")!!, obj("label" to listOfNotNull(p.s("name"), p.s("address"), p.s("city")).joinToString(", "),
        "name" to p.s("name"), "street" to p.s("address"), "postalcode" to p.s("zip"), "locality" to p.s("city"), "city" to p.s("city"), "country" to "Deutschland"))
}

private fun feature(lat: Double, lon: Double, props: JsonObject) =
    obj("type" to "Feature", "geometry" to obj("type" to "Point", "coordinates" to listOf(lon, lat)), "properties" to props)

private fun distanceTo(f: JsonObject, lat: Double, lon: Double) =
    f.o("geometry")!!.getAsJsonArray("coordinates").let { haversine(lat, lon, it[1].asDouble, it[0].asDouble) }

private fun norm(s: String) = s.lowercase().replace("ß", "ss").replace("str.", "strasse")

private fun turnType(from: Double, to: Double): Int {
    val delta = ((to - from + 540) % 360) - 180
    return when {
        abs(delta) < 15 -> 6
        abs(delta) < 45 -> if (delta < 0) 4 else 5
        abs(delta) < 135 -> if (delta < 0) 0 else 1
        abs(delta) < 170 -> if (delta < 0) 2 else 3
        else -> 9
    }
}

internal fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).let { it * it } + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).let { it * it }
    return 2 * EARTH_M * asin(sqrt(a))
}

private fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val (p1, p2) = Math.toRadians(a.first) to Math.toRadians(b.first)
    val dl = Math.toRadians(b.second - a.second)
    return (Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl))) + 360) % 360
}

private fun destination(from: Pair<Double, Double>, bearingDeg: Double, meters: Double): Pair<Double, Double> {
    val d = meters / EARTH_M
    val b = Math.toRadians(bearingDeg)
    val p1 = Math.toRadians(from.first)
    val l1 = Math.toRadians(from.second)
    val p2 = asin(sin(p1) * cos(d) + cos(p1) * sin(d) * cos(b))
    val l2 = l1 + atan2(sin(b) * sin(d) * cos(p1), cos(d) - sin(p1) * sin(p2))
    return Math.toDegrees(p2) to Math.toDegrees(l2)
}

private fun r1(v: Double) = (v * 10).roundToInt() / 10.0
private fun r6(v: Double) = (v * 1e6).roundToLong() / 1e6
