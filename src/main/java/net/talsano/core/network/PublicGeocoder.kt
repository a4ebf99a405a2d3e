/*
 * Turns free-text address input into a short list of geocoding results from a Photon-style HTTP
 * service, running on the IO dispatcher. search first tries to split the text into street, house
 * number, optional five-digit postcode and city. If that works it queries the structured endpoint;
 * otherwise, or when that finds nothing, it falls back to the free-text endpoint and then to
 * looser free-text variants. Every request goes through executePhoton, which parses the GeoJSON
 * reply into GeocodeFeature objects and keeps German, Austrian, Swiss or country-less results.
 * dedupe then removes repeats and caps the list.
 */
package net.talsano.core.network

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.model.GeocodeGeometry
import net.talsano.core.model.GeocodeProperties
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object PublicGeocoder {
    private const val TAG = "TalsaNoGeocoder"

    /**
     * One client is shared by every call. The short timeouts make a slow service fail fast, and a
     * timeout surfaces as an exception that safe in search catches.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * The system property lets the endpoint be swapped. It is read on every request, so a change
     * applies to the next call.
     */
    private fun baseUrl() = System.getProperty("talsano.geocoder.url") ?: "https://photon.komoot.io"

    suspend fun search(
        text: String,
        size: Int = 8,
        focusPoint: GeoPoint? = null,
        languageTag: String = "de"
    ): List<GeocodeFeature> = withContext(Dispatchers.IO) {
        // Whitespace is collapsed before the length check, so an input like "  a  " counts as one
        // character and returns an empty list.
        val clean = normalizeWhitespace(text)
        if (clean.length < 2) return@withContext emptyList()

        // The same cap applies to each request and to the final list, so size 0 becomes 1 and size
        // 50 becomes 12.
        val limit = size.coerceIn(1, 12)
        val parsed = parseStructuredAddress(clean)
        val collected = mutableListOf<GeocodeFeature>()

        // Each remote attempt is wrapped so that a network error or other exception only empties
        // that attempt, and the next fallback still runs.
        fun safe(label: String, block: () -> List<GeocodeFeature>): List<GeocodeFeature> {
            return try {
                block()
            } catch (t: Throwable) {
                Log.w(TAG, "$label failed: ${t.javaClass.simpleName}: ${t.message}")
                emptyList()
            }
        }

        // The structured query runs without the postcode first, so a wrong postcode cannot hide a
        // matching street. Hits from the postcode query come second and lose to earlier duplicates
        // in dedupe.
        if (parsed != null) {
            collected += safe("photon-structured-no-postcode") {
                searchPhotonStructured(parsed.copy(postcode = null), limit, focusPoint, languageTag)
            }

            if (!parsed.postcode.isNullOrBlank()) {
                collected += safe("photon-structured-postcode") {
                    searchPhotonStructured(parsed, limit, focusPoint, languageTag)
                }
            }

            // Any structured hit ends the search here. The free-text endpoint is only asked when
            // parsing failed or both structured calls returned nothing.
            if (collected.isNotEmpty()) {
                return@withContext dedupe(collected, limit)
            }
        }

        collected += safe("photon-free") {
            searchPhotonFree(clean, limit, focusPoint, languageTag)
        }

        // This step runs only when the free-text query found nothing for a parsed address. For
        // "Hauptstraße 5, 10115 Berlin" the variants are "Hauptstraße 5 Berlin" and then
        // "Hauptstraße Berlin", both without the postcode.
        if (collected.isEmpty() && parsed != null) {
            val relaxed = listOf(
                listOfNotNull(parsed.street, parsed.housenumber, parsed.city)
                    .joinToString(" ")
                    .takeIf { it.isNotBlank() },
                listOfNotNull(parsed.street, parsed.city)
                    .joinToString(" ")
                    .takeIf { it.isNotBlank() }
            ).filterNotNull()
                .distinct()

            for (variant in relaxed) {
                collected += safe("photon-relaxed") {
                    searchPhotonFree(variant, limit, focusPoint, languageTag)
                }
                // The loop stops at the first variant that yields anything, so the street-and-city
                // query is only sent when the one with the house number is empty.
                if (collected.isNotEmpty()) break
            }
        }

        dedupe(collected, limit)
    }

    private fun searchPhotonStructured(
        address: ParsedAddress,
        limit: Int,
        focusPoint: GeoPoint?,
        languageTag: String
    ): List<GeocodeFeature> {
        // Each address part goes in its own parameter. The language is reduced to en or de, so any
        // other tag is sent as de.
        val url = "${baseUrl()}/structured".toHttpUrl().newBuilder()
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("lang", if (languageTag.equals("en", true)) "en" else "de")
            .addQueryParameter("street", address.street)
            .addQueryParameter("housenumber", address.housenumber)
            .addQueryParameter("city", address.city)
            .apply {
                // A blank postcode is left out rather than sent empty.
                address.postcode?.takeIf { it.isNotBlank() }?.let { addQueryParameter("postcode", it) }
                // A focus point biases results toward it; here the bias scale is 0.15, against 0.2
                // in searchPhotonFree.
                focusPoint?.let {
                    addQueryParameter("lat", it.lat.toString())
                    addQueryParameter("lon", it.lng.toString())
                    addQueryParameter("zoom", "12")
                    addQueryParameter("location_bias_scale", "0.15")
                }
            }
            .build()
            .toString()
        return executePhoton(url, languageTag)
    }

    private fun searchPhotonFree(
        text: String,
        limit: Int,
        focusPoint: GeoPoint?,
        languageTag: String
    ): List<GeocodeFeature> {
        // The free-text request is used both for the whole cleaned input and for the looser
        // fallback variants.
        val url = "${baseUrl()}/api".toHttpUrl().newBuilder()
            .addQueryParameter("q", text)
            .addQueryParameter("limit", limit.toString())
            .addQueryParameter("lang", if (languageTag.equals("en", true)) "en" else "de")
            .apply {
                focusPoint?.let {
                    addQueryParameter("lat", it.lat.toString())
                    addQueryParameter("lon", it.lng.toString())
                    addQueryParameter("zoom", "12")
                    addQueryParameter("location_bias_scale", "0.2")
                }
            }
            .build()
            .toString()
        return executePhoton(url, languageTag)
    }

    /**
     * The call runs synchronously on the caller's thread, which is why search runs it on the IO
     * dispatcher. Network errors propagate to safe, while non-2xx replies and unreadable bodies
     * just give an empty list.
     */
    private fun executePhoton(url: String, languageTag: String): List<GeocodeFeature> {
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/geo+json, application/json")
            .header(
                "Accept-Language",
                if (languageTag.equals("en", true)) "en-US,en;q=0.9,de;q=0.5" else "de-DE,de;q=0.9,en;q=0.5"
            )
            .header("User-Agent", "ExampleApp-Android-V2/1.0 (https://app.example)")
            .build()

        // use closes the response on every return path, including the early returns.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "Photon HTTP ${response.code} for ${request.url.encodedPath}")
                return emptyList()
            }
            val body = response.body?.string().orEmpty()
            // A body that is not a JSON object, including an empty body, is logged and treated as
            // no results.
            val root = runCatching { JsonParser.parseString(body).asJsonObject }
                .onFailure { Log.w(TAG, "Photon JSON parse failed", it) }
                .getOrNull() ?: return emptyList()

            // A missing features array yields an empty list. Non-object entries and features that
            // normalization rejects are skipped before the country filter.
            return root.getAsJsonArray("features")
                ?.mapNotNull { element ->
                    if (!element.isJsonObject) return@mapNotNull null
                    normalizePhotonFeature(element.asJsonObject)
                }
                ?.filter { isDachFeature(it) }
                .orEmpty()
        }
    }

    /**
     * Returns null when the coordinates are missing, fewer than two, non-numeric or not finite.
     * GeoJSON stores longitude first, which is why index 0 is read as lng.
     */
    private fun normalizePhotonFeature(feature: JsonObject): GeocodeFeature? {
        val geometry = feature.getAsJsonObject("geometry") ?: return null
        val coordinates = geometry.getAsJsonArray("coordinates") ?: return null
        if (coordinates.size() < 2) return null

        val lng = coordinates[0].asDoubleOrNull() ?: return null
        val lat = coordinates[1].asDoubleOrNull() ?: return null
        if (!lat.isFinite() || !lng.isFinite()) return null

        // Missing properties are treated as an empty object, so the feature still survives with a
        // placeholder name.
        val props = feature.getAsJsonObject("properties") ?: JsonObject()
        val street = props.string("street")
        val houseNumber = props.string("housenumber") ?: props.string("house_number")
        val postcode = props.string("postcode")
        // The city falls back through locality, district and county, taking the first non-blank
        // value.
        val city = props.string("city")
            ?: props.string("locality")
            ?: props.string("district")
            ?: props.string("county")
        val country = props.string("country")
        val countryCode = props.string("countrycode")
        val explicitName = props.string("name")

        // Street "Hauptstraße" with house number "5" gives "Hauptstraße 5". A street without a
        // number prefers the feature's own name. With neither street nor name, a fixed placeholder
        // is used.
        val displayName = when {
            !street.isNullOrBlank() && !houseNumber.isNullOrBlank() -> "$street $houseNumber"
            !street.isNullOrBlank() -> explicitName ?: street
            !explicitName.isNullOrBlank() -> explicitName
            else -> "Ort / Adresse"
        }

        val cityLine = listOfNotNull(postcode, city)
            .joinToString(" ")
            .takeIf { it.isNotBlank() }

        // distinct avoids repeating a part that appears twice. Postcode 10115, city Berlin and
        // country Deutschland give "Hauptstraße 5, 10115 Berlin, Deutschland".
        val displayLabel = listOfNotNull(displayName, cityLine, country)
            .distinct()
            .joinToString(", ")

        // Coordinates stay in [lng, lat] order. The city fills both locality and city, and the
        // country code is used only when no country name is given.
        return GeocodeFeature(
            geometry = GeocodeGeometry(coordinates = listOf(lng, lat)),
            properties = GeocodeProperties(
                label = displayLabel,
                name = displayName,
                street = street,
                housenumber = houseNumber,
                postalcode = postcode,
                locality = city,
                city = city,
                country = country ?: countryCode
            )
        )
    }

    // Keeps results from Germany, Austria and Switzerland; results without a country are kept too.
    private fun isDachFeature(feature: GeocodeFeature): Boolean {
        // Values are trimmed and lower-cased before comparing. contains lets longer names match,
        // and both the umlaut and the plain spelling of the Austrian name pass.
        val country = feature.properties.country?.trim()?.lowercase().orEmpty()
        if (country.isBlank()) return true
        return country == "de" ||
            country == "at" ||
            country == "ch" ||
            country.contains("deutschland") ||
            country.contains("germany") ||
            country.contains("österreich") ||
            country.contains("osterreich") ||
            country.contains("austria") ||
            country.contains("schweiz") ||
            country.contains("switzerland") ||
            country.contains("suisse") ||
            country.contains("svizzera")
    }

    /**
     * Features with unusable coordinates are dropped, then the first feature per label and rounded
     * position is kept, so earlier attempts win. Two hits with the same label at latitude
     * 52.520008 and 52.520011 both round to 52.52001 and collapse into one.
     */
    private fun dedupe(features: List<GeocodeFeature>, limit: Int): List<GeocodeFeature> {
        return features
            .filter { it.geometry.coordinates.size >= 2 }
            .filter { it.geometry.coordinates[0].isFinite() && it.geometry.coordinates[1].isFinite() }
            .distinctBy {
                val c = it.geometry.coordinates
                // Labels are compared case-insensitively. Locale.US keeps a dot as the decimal
                // separator, so the key does not depend on the device locale.
                val label = it.properties.label.orEmpty().trim().lowercase(Locale.GERMANY)
                "$label|${"%.5f".format(Locale.US, c[1])}|${"%.5f".format(Locale.US, c[0])}"
            }
            .take(limit)
    }

    /**
     * Returns null for values that are absent, JSON null, blank or unreadable as a string, and
     * trims the rest, so callers can chain ?: fallbacks.
     */
    private fun JsonObject.string(name: String): String? {
        val element = get(name)?.takeIf { !it.isJsonNull } ?: return null
        return runCatching { element.asString.trim() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * An element that cannot be read as a number gives null instead of throwing.
     */
    private fun JsonElement.asDoubleOrNull(): Double? = runCatching { asDouble }.getOrNull()

    private fun normalizeWhitespace(value: String): String = value.trim().replace(Regex("\\s+"), " ")

    /**
     * Tries the comma form "street house, [postcode] city" first, then one loose pattern over the
     * whole line. null means the text is not treated as an address.
     */
    internal fun parseStructuredAddress(text: String): ParsedAddress? {
        // A standalone "Str." is expanded first, so "Berliner Str. 5" becomes "Berliner Straße 5".
        val clean = normalizeWhitespace(
            text.replace(Regex("(?i)\\bstr\\.(?=\\s|$)"), "Straße")
                .replace(Regex("(?i)\\bstrasse\\b"), "straße")
        )
        val parts = clean.split(',').map { normalizeWhitespace(it) }.filter { it.isNotBlank() }

        if (parts.size >= 2) {
            val streetPart = parts[0]
            // Everything after the first comma is joined back together, so "Hauptstraße 5, 10115,
            // Berlin" still yields postcode 10115 and city Berlin.
            val cityPart = parts.drop(1).joinToString(" ")
            val streetMatch = parseStreetHouse(streetPart)
            if (streetMatch != null) {
                val (postcode, city) = parsePostcodeCity(cityPart)
                if (city.isNotBlank()) {
                    return ParsedAddress(streetMatch.first, streetMatch.second, postcode, city)
                }
            }
        }

        // Without commas, the street must end in a non-digit. It is followed by a house number of
        // up to four digits with an optional letter or range, an optional five-digit postcode, and
        // the city. "Hauptstraße 5 10115 Berlin" gives street Hauptstraße, house 5, postcode 10115
        // and city Berlin.
        val loose = Regex("^(.+?\\D)\\s+(\\d{1,4}[A-Za-z]?(?:\\s*[-/]\\s*\\d{1,4}[A-Za-z]?)?)\\s+(?:(\\d{5})\\s+)?(.+)$")
            .matchEntire(clean)
        if (loose != null) {
            val street = normalizeWhitespace(loose.groupValues[1])
            // Spaces inside ranges are removed, so "3 - 5" is stored as "3-5".
            val house = normalizeWhitespace(loose.groupValues[2]).replace(" ", "")
            val postcode = loose.groupValues[3].takeIf { it.isNotBlank() }
            val city = normalizeWhitespace(loose.groupValues[4])
            // Both parts need at least two characters, which rejects input such as "a 5 b".
            if (street.length >= 2 && city.length >= 2) {
                return ParsedAddress(street, house, postcode, city)
            }
        }

        return null
    }

    /**
     * The whole part must end in a house number, so "Hauptstraße" alone or "5 Hauptstraße" returns
     * null.
     */
    private fun parseStreetHouse(value: String): Pair<String, String>? {
        val match = Regex("^(.+?\\D)\\s+(\\d{1,4}[A-Za-z]?(?:\\s*[-/]\\s*\\d{1,4}[A-Za-z]?)?)$")
            .matchEntire(normalizeWhitespace(value))
            ?: return null
        val street = normalizeWhitespace(match.groupValues[1])
        val house = normalizeWhitespace(match.groupValues[2]).replace(" ", "")
        return if (street.length >= 2) street to house else null
    }

    /**
     * The postcode is split off only when exactly five digits are followed by a space and more
     * text. "1011 Berlin" and "10115" stay whole as the city.
     */
    private fun parsePostcodeCity(value: String): Pair<String?, String> {
        val clean = normalizeWhitespace(value)
        val match = Regex("^(?:(\\d{5})\\s+)?(.+)$").matchEntire(clean)
        return match?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() } to normalizeWhitespace(match?.groupValues?.getOrNull(2).orEmpty())
    }

    /**
     * Holds parsed user input in which only the postcode may be absent. search copies it with the
     * postcode set to null for the first structured query.
     */
    internal data class ParsedAddress(
        val street: String,
        val housenumber: String,
        val postcode: String?,
        val city: String
    )
}
