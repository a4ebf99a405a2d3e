/*
 * Defines the three tabs of a community profile for posts, routes and POIs, each pairing a German
 * display label with an outlined Material icon.
 */
package net.talsano.feature.community

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.ui.graphics.vector.ImageVector

internal enum class CommunityProfileTab(val label: String, val icon: ImageVector) {
    POSTS("Beiträge", Icons.Outlined.DynamicFeed),
    ROUTES("Touren", Icons.Outlined.Route),
    POIS("POIs", Icons.Outlined.Place),
}
