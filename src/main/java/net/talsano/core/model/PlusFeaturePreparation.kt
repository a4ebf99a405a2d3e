/*
 * Compile-time switches and a Google Play product id; only offline route preparation is turned on.
 */
package net.talsano.core.model

object PlusFeaturePreparation {
    const val GOOGLE_PLAY_PRODUCT_ID = "talsano_plus_lifetime"
    /**
     * These are const values, so changing any of them needs a rebuild.
     */
    const val BILLING_ENABLED = false
    const val RESTORE_PURCHASES_ENABLED = false

    const val OFFLINE_ROUTE_PREPARATION_ENABLED = true
    const val OFFLINE_TOUR_BUNDLES_ENABLED = false
    const val OFFLINE_MAP_DOWNLOADS_ENABLED = false
    const val MAP_DATA_SOURCE_READY = false
}
