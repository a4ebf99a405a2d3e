/*
 * Holds a navigation route with its display label and icon.
 */
package net.talsano.app.v2

import androidx.compose.ui.graphics.vector.ImageVector

data class Destination(val route: String, val label: String, val icon: ImageVector)
