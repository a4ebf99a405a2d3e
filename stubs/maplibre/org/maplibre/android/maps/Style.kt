// Stand-in for MapLibre's Style (org.maplibre.android.maps): keeps the style URI or JSON it was built
// from and the sources and layers added to it, in order, so a run can read them back.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(builder: Builder) {
    val uri: String? = builder.uri
    val json: String? = builder.json
    val sources = LinkedHashMap<String, Source>().apply { builder.sources.forEach { put(it.id, it) } }
    val layers = LinkedHashMap<String, Layer>().apply { builder.layers.forEach { put(it.id, it) } }

    fun addSource(source: Source) {
        require(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        require(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layers[layer.id] = layer
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null
        internal val sources = mutableListOf<Source>()
        internal val layers = mutableListOf<Layer>()

        fun fromUri(uri: String) = apply { this.uri = uri }
        fun fromJson(json: String) = apply { this.json = json }
        fun withSource(source: Source) = apply { sources += source }
        fun withLayer(layer: Layer) = apply { layers += layer }
    }
}
