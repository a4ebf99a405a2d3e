/*
 * Enumerates three offline features: maps, tours and navigation.
 */
package net.talsano.core.model

enum class PlusFeature {
    OFFLINE_MAPS,
    OFFLINE_TOURS,
    OFFLINE_NAVIGATION,
}
