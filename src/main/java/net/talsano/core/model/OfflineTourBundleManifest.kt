/*
 * Names an offline route bundle's map packages; geometry, maneuvers and elevation are included
 * unless turned off.
 */
package net.talsano.core.model

data class OfflineTourBundleManifest(
    val routeId: Long?,
    val routeName: String,
    val mapPackageIds: List<String>,
    val includesGeometry: Boolean = true,
    val includesManeuvers: Boolean = true,
    val includesElevation: Boolean = true
)
