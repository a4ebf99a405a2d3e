/*
 * Three map connectivity states: online, cache and offline.
 */
package net.talsano.core.ui

enum class MapNetworkState { ONLINE, CACHE, OFFLINE }
