/*
 * Turns a free-text query into GeocodeFeature results using Android's built-in Geocoder, and
 * returns an empty list when no geocoder service is present. The lookup runs on the IO dispatcher:
 * Android 13 and later use the callback API, and older versions use the blocking call. Each
 * resulting Address is then mapped to a feature, and addresses without finite coordinates are
 * dropped.
 */
package net.talsano.core.network

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import net.talsano.core.model.GeocodeFeature
import net.talsano.core.model.GeocodeGeometry
import net.talsano.core.model.GeocodeProperties

internal object PlatformGeocoder {
    suspend fun search(context: Context, text: String, limit: Int, languageTag: String): List<GeocodeFeature> {
        if (!Geocoder.isPresent()) return emptyList()
        // Only the tag "en", in any case, selects English; every other tag uses the German locale,
        // so "EN" gives English and "fr" gives German.
        val locale = if (languageTag.equals("en", true)) Locale.ENGLISH else Locale.GERMANY
        val geocoder = Geocoder(context.applicationContext, locale)
        val addresses = withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getModern(geocoder, text, limit) else getLegacy(geocoder, text, limit)
        }
        return addresses.mapNotNull { it.toFeature() }
    }

    /**
     * Any exception from the blocking call becomes an empty list, and a null result also becomes
     * empty.
     */
    @Suppress("DEPRECATION")
    private fun getLegacy(geocoder: Geocoder, text: String, limit: Int): List<Address> =
        runCatching { geocoder.getFromLocationName(text, limit).orEmpty() }.getOrDefault(emptyList())

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private suspend fun getModern(geocoder: Geocoder, text: String, limit: Int): List<Address> =
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocationName(text, limit, object : Geocoder.GeocodeListener {
                // The isActive check keeps the continuation from resuming after cancellation or a
                // second time.
                override fun onGeocode(addresses: MutableList<Address>) {
                    if (cont.isActive) cont.resume(addresses)
                }

                // Errors resolve to an empty list instead of throwing, like the legacy path does.
                override fun onError(errorMessage: String?) {
                    if (cont.isActive) cont.resume(emptyList())
                }
            })
        }

    private fun Address.toFeature(): GeocodeFeature? {
        if (!hasLatitude() || !hasLongitude()) return null
        val lat = latitude
        val lon = longitude
        if (!lat.isFinite() || !lon.isFinite()) return null
        val street = thoroughfare?.trim()?.takeIf { it.isNotBlank() }
        val houseNumber = subThoroughfare?.trim()?.takeIf { it.isNotBlank() }
        val postalCode = postalCode?.trim()?.takeIf { it.isNotBlank() }
        // The city falls back from locality to subAdminArea to adminArea, and blank values count
        // as missing.
        val city = (locality ?: subAdminArea ?: adminArea)?.trim()?.takeIf { it.isNotBlank() }
        val country = countryName?.trim()?.takeIf { it.isNotBlank() }
        val featureName = this.featureName?.trim()?.takeIf { it.isNotBlank() }
        // For example, street "Hauptstraße" with house "5" gives "Hauptstraße 5"; with no street,
        // feature name or city, a fixed placeholder is used.
        val name = when {
            !street.isNullOrBlank() && !houseNumber.isNullOrBlank() -> "$street $houseNumber"
            !street.isNullOrBlank() -> street
            !featureName.isNullOrBlank() -> featureName
            !city.isNullOrBlank() -> city
            else -> "Ort / Adresse"
        }
        // Blank address lines are skipped.
        val addressLines = (0..maxAddressLineIndex).mapNotNull { index -> getAddressLine(index)?.trim()?.takeIf { it.isNotBlank() } }
        // The fallback label joins name, "postalCode city" and country, and distinct drops
        // repeated parts: name "Berlin" with city "Berlin" and no postcode gives "Berlin,
        // Deutschland".
        val fullLabel = addressLines.joinToString(", ").takeIf { it.isNotBlank() }
            ?: listOfNotNull(name, listOfNotNull(postalCode, city).joinToString(" ").takeIf { it.isNotBlank() }, country).distinct().joinToString(", ")
        // Coordinates are stored longitude first. The city fills both city and locality, and the
        // country falls back to the country code.
        return GeocodeFeature(
            geometry = GeocodeGeometry(coordinates = listOf(lon, lat)),
            properties = GeocodeProperties(label = fullLabel, name = name, street = street, housenumber = houseNumber, postalcode = postalCode, city = city, locality = city, country = country ?: countryCode),
        )
    }
}
