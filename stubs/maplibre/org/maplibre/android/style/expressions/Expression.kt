// Stand-in for MapLibre's data-driven style expressions (org.maplibre.android.style.expressions):
// kept as the JSON array the renderer would read, e.g. ["get","color"].
package org.maplibre.android.style.expressions

class Expression private constructor(private val json: String) {
    override fun toString() = json

    companion object {
        @JvmStatic
        fun get(key: String) = Expression("[\"get\",\"$key\"]")
    }
}
