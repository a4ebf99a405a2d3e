/*
 * Merges geocoding results from the backend API, PublicGeocoder and the platform geocoder. A first
 * pass queries all three in parallel, each with its own timeout, and skips the platform source for
 * input that does not look like an address. Results are concatenated in the order backend, public,
 * platform, then filtered, deduplicated and cut to size. Only when that pass is empty and the
 * input looks like an address does it retry with relaxed variants one at a time, returning the
 * first non-empty result. Source failures and timeouts become empty lists, while cancellation
 * propagates.
 */
package net.talsano.core.network

import android.content.Context
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import net.talsano.core.model.GeoPoint
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.model.GeocodeRequest

/**
 * Explicit "de" or "en" preferences win. Anything else, including the default "system", follows
 * the device language, and every non-German device gets "en".
 */
internal fun selectedLanguageTag(context: Context): String {
    val stored = context.applicationContext.getSharedPreferences("talsano_appearance", Context.MODE_PRIVATE).getString("language_mode", "system")
    return when (stored) {
        "de" -> "de"
        "en" -> "en"
        else -> if (Locale.getDefault().language.equals("de", ignoreCase = true)) "de" else "en"
    }
}

object UnifiedGeocoder {
    suspend fun search(
        context: Context,
        api: TalsaNoApi,
        text: String,
        size: Int = 12,
        focusPoint: GeoPoint? = null
    ): List<GeocodeFeature> {
        val clean = text.normalizeWhitespace()
        // The length is checked after whitespace collapsing, so " a " becomes "a" and returns
        // nothing.
        if (clean.length < 2) return emptyList()

        val language = selectedLanguageTag(context)
        // A requested size of 40 becomes 16, and 0 becomes 1.
        val wantedSize = size.coerceIn(1, 16)
        val structured = clean.looksLikeStructuredAddress()

        // coroutineScope waits for all three requests. Because distinctBy keeps the first
        // occurrence, a backend result wins over an equal public or platform one.
        val firstPass = coroutineScope {
            val backend = async {
                backendSearch(
                    api = api,
                    text = clean,
                    size = wantedSize,
                    fast = true,
                    focusPoint = focusPoint,
                    timeoutMs = 4_500L
                )
            }
            val photon = async {
                safeSearch {
                    withTimeoutOrNull(6_500L) {
                        PublicGeocoder.search(clean, wantedSize, focusPoint, language)
                    } ?: emptyList()
                }
            }
            val platform = async {
                if (!structured) {
                    emptyList()
                } else {
                    safeSearch {
                        withTimeoutOrNull(5_500L) {
                            PlatformGeocoder.search(context, clean, wantedSize, language)
                        } ?: emptyList()
                    }
                }
            }

            backend.await() + photon.await() + platform.await()
        }.dedupe(wantedSize)

        // Queries with no digits and no street word never get relaxed retries, even if they are
        // empty.
        if (firstPass.isNotEmpty() || !structured) return firstPass

        // Variants are tried in order. The backend is called with fast set to false and a longer
        // timeout than in the first pass.
        for (variant in clean.relaxedVariants()) {
            val relaxed = coroutineScope {
                val backend = async {
                    backendSearch(
                        api = api,
                        text = variant,
                        size = wantedSize,
                        fast = false,
                        focusPoint = focusPoint,
                        timeoutMs = 6_500L
                    )
                }
                val photon = async {
                    safeSearch {
                        withTimeoutOrNull(6_500L) {
                            PublicGeocoder.search(variant, wantedSize, focusPoint, language)
                        } ?: emptyList()
                    }
                }
                val platform = async {
                    safeSearch {
                        withTimeoutOrNull(5_000L) {
                            PlatformGeocoder.search(context, variant, wantedSize, language)
                        } ?: emptyList()
                    }
                }
                backend.await() + photon.await() + platform.await()
            }.dedupe(wantedSize)

            if (relaxed.isNotEmpty()) return relaxed
        }

        return emptyList()
    }

    /**
     * A timeout yields an empty list. Cancellation is rethrown so the enclosing scope still
     * cancels, and any other error becomes empty.
     */
    private suspend fun backendSearch(
        api: TalsaNoApi,
        text: String,
        size: Int,
        fast: Boolean,
        focusPoint: GeoPoint?,
        timeoutMs: Long
    ): List<GeocodeFeature> = try {
        withTimeoutOrNull(timeoutMs) {
            api.geocode(
                GeocodeRequest(text, size, fast, focusPoint)
            ).features
        } ?: emptyList()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }

    private suspend inline fun safeSearch(
        block: suspend () -> List<GeocodeFeature>
    ): List<GeocodeFeature> = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Features with fewer than two or non-finite coordinates are dropped. The key is the
     * lowercased label plus latitude and longitude at five decimals with a US-style dot, for
     * example "berlin|52.52001|13.40495".
     */
    private fun List<GeocodeFeature>.dedupe(limit: Int): List<GeocodeFeature> =
        asSequence()
            .filter { feature ->
                feature.geometry.coordinates.size >= 2 &&
                    feature.geometry.coordinates[0].isFinite() &&
                    feature.geometry.coordinates[1].isFinite()
            }
            .distinctBy { feature ->
                val coordinates = feature.geometry.coordinates
                val label = feature.properties.label.orEmpty().trim().lowercase(Locale.GERMANY)
                "$label|${"%.5f".format(Locale.US, coordinates[1])}|${"%.5f".format(Locale.US, coordinates[0])}"
            }
            .take(limit)
            .toList()

    /**
     * Any digit is enough, so "Bahnhof 2" counts, as does a whole-word street term such as "weg".
     */
    private fun String.looksLikeStructuredAddress(): Boolean =
        any { it.isDigit() } || Regex(
            """(?i)\b(str(?:aße|asse|\.)|weg|platz|allee|gasse|ring|ufer|chaussee)\b"""
        ).containsMatchIn(this)

    /**
     * Returns at most six distinct variants in insertion order. It skips candidates shorter than
     * two characters or equal to the input, ignoring case.
     */
    private fun String.relaxedVariants(): List<String> {
        val variants = linkedSetOf<String>()
        val postcode = Regex("""(?<!\d)\d{5}(?!\d)""")
        // Matches house numbers such as "12", "12a" or "12-14", but never part of a five-digit
        // postcode.
        val house = Regex("""(?<!\d)\d{1,4}[a-zA-Z]?(?:\s*[-/]\s*\d{1,4}[a-zA-Z]?)?(?!\d)""")
        val normalizedStreet = replace(Regex("""(?i)\bstr\.(?=\s|$)"""), "Straße")
            .replace(Regex("""(?i)\bstrasse\b"""), "straße")
            .normalizeWhitespace()

        fun add(candidate: String) {
            val clean = candidate.normalizeWhitespace()
            if (clean.length >= 2 && !clean.equals(this, ignoreCase = true)) variants += clean
        }

        // Traced example: "Berliner Str. 5, 10115 Berlin" becomes "Berliner Straße 5, Berlin"
        // here, then "Berliner Straße, 10115 Berlin" without the house number, and finally
        // "Berliner Straße, Berlin".
        val withoutPostcode = normalizedStreet.replace(postcode, " ").cleanupAddressSeparators()
        add(withoutPostcode)
        add(withoutPostcode.replace(",", " "))

        val withoutHouse = normalizedStreet.replace(house, " ").cleanupAddressSeparators()
        add(withoutHouse)
        val streetOnly = withoutHouse.replace(postcode, " ").cleanupAddressSeparators()
        add(streetOnly)
        add(streetOnly.replace(",", " "))

        // The expanded form alone is added last, and only if it differs from the input.
        add(normalizedStreet)
        return variants.take(6)
    }

    /**
     * Gives each comma the spacing ", ", collapses repeated commas and strips leading and trailing
     * ones, so ", A ,, B ," becomes "A, B".
     */
    private fun String.cleanupAddressSeparators(): String =
        replace(Regex("""\s*,\s*"""), ", ")
            .replace(Regex("""(?:,\s*){2,}"""), ", ")
            .replace(Regex("""^\s*,\s*|\s*,\s*$"""), "")
            .normalizeWhitespace()

    private fun String.normalizeWhitespace(): String =
        trim().replace(Regex("""\s+"""), " ")
}
