// Stand-in for MapLibre's style layers (org.maplibre.android.style.layers): a layer keeps its id, its
// source and the properties it was given, so a run can read them back.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = linkedMapOf<String, Any?>()

    fun withProperties(vararg values: PropertyValue<*>): Layer = apply { values.forEach { properties[it.name] = it.value } }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId)
class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)
class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

object PropertyFactory {
    @JvmStatic fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    @JvmStatic fun rasterFadeDuration(value: Float) = PropertyValue("raster-fade-duration", value)
    @JvmStatic fun circleColor(value: Any) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun textField(value: Any) = PropertyValue("text-field", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
}
