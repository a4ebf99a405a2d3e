/*
 * Turns POI category strings into display labels and Material outlined icons. Both lookups trim
 * and lowercase their input before they match it.
 */
package net.talsano.core.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Construction
import androidx.compose.material.icons.outlined.ElectricBike
import androidx.compose.material.icons.outlined.HolidayVillage
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.HomeWork
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Known types map to German labels. An unknown type is passed to tr exactly as given, without
 * trimming. For example, " Charging " becomes "Ladestation", and "Kiosk" stays "Kiosk".
 */
fun poiCategoryLabel(type: String): String =
    tr(
        when (type.trim().lowercase()) {
            "service" -> "Service"
            "charging" -> "Ladestation"
            "special" -> "Besonderer Ort"
            "lodging" -> "Unterkünfte"
            "lodging_camping" -> "Camping"
            "lodging_hostel" -> "Hostel / Hotel"
            "lodging_hut" -> "Hütte"
            "lodging_private" -> "Private Unterkunft"
            "both" -> "Laden & Service"
            else -> type
        }
    )

fun poiCategoryIcon(type: String, iconName: String? = null): ImageVector {
    // A recognised iconName takes priority even if the type disagrees. A null, blank or unknown
    // iconName falls through to the type lookup, so "tent" with type "lodging_hut" gives
    // Landscape. An unmatched type ends at Place.
    return when (iconName?.trim()?.lowercase().orEmpty()) {
        "camping" -> Icons.Outlined.HolidayVillage
        "hotel" -> Icons.Outlined.HomeWork
        "cabin" -> Icons.Outlined.Landscape
        "star" -> Icons.Outlined.Star
        "home" -> Icons.Outlined.Home
        "build" -> Icons.Outlined.Construction
        "electric_bike" -> Icons.Outlined.ElectricBike
        "charging_station" -> Icons.Outlined.Power
        else -> when (type.trim().lowercase()) {
            "charging" -> Icons.Outlined.Power
            "service" -> Icons.Outlined.Construction
            "special" -> Icons.Outlined.Star
            "lodging" -> Icons.Outlined.HomeWork
            "lodging_camping" -> Icons.Outlined.HolidayVillage
            "lodging_hostel" -> Icons.Outlined.HomeWork
            "lodging_hut" -> Icons.Outlined.Landscape
            "lodging_private" -> Icons.Outlined.Home
            "both" -> Icons.Outlined.ElectricBike
            else -> Icons.Outlined.Place
        }
    }
}
