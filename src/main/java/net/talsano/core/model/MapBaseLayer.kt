/*
 * Base map layers keyed by a storage string; fromStorage maps null or unknown strings to STANDARD.
 */
package net.talsano.core.model

enum class MapBaseLayer(val storageValue: String) {
  STANDARD("standard"),
  SATELLITE("satellite"),
  TOPOGRAPHY("topography");

  companion object {
    fun fromStorage(value: String?): MapBaseLayer {
      return entries.firstOrNull { it.storageValue == value } ?: STANDARD
    }
  }
}
