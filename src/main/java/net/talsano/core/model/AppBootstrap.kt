/*
 * Groups API, app, map and permission settings with a string-to-string endpoint map.
 */
package net.talsano.core.model

data class AppBootstrap(
    val api: ApiVersion,
    val app: AppInfo,
    val map: MapBootstrap,
    val permissions: AppPermissions,
    val endpoints: Map<String, String>
)
