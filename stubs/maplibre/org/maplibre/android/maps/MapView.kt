// Stand-in for MapLibre's MapView and MapLibreMap (org.maplibre.android.maps). The real ones draw with a
// native renderer; this MapView is a plain View that keeps what it was given (style, sources, layers,
// camera), projects with Web Mercator (512-dp tiles, as MapLibre), pans on drag and reports taps.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.geometry.VisibleRegion

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : View(context) {
    /** The last lifecycle call it received, e.g. "onResume". */
    var lifecycleState: String = "new"
        private set
    val map = MapLibreMap(this)
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false

    /**
     * These lifecycle calls only record their name in this stub; in MapLibre they start, pause and
     * destroy the map's renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "onCreate" }
    fun onStart() { lifecycleState = "onStart" }
    fun onResume() { lifecycleState = "onResume" }
    fun onPause() { lifecycleState = "onPause" }
    fun onStop() { lifecycleState = "onStop" }
    fun onDestroy() { lifecycleState = "onDestroy" }

    /** As in MapLibre, the callback runs later on the main thread, never inside this call. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { if (lifecycleState != "onDestroy") callback.onMapReady(map) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.cameraMoved()
    }

    /**
     * Only one-finger drags that pan the map and taps are handled in this stub, unlike MapLibre,
     * whose gesture handling also zooms, rotates, tilts and flings.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y; lastX = event.x; lastY = event.y; dragged = false }
            MotionEvent.ACTION_MOVE -> {
                if (hypot(event.x - downX, event.y - downY) > 8 * resources.displayMetrics.density) dragged = true
                if (dragged) {
                    map.panBy(lastX - event.x, lastY - event.y)
                    lastX = event.x; lastY = event.y
                }
            }
            MotionEvent.ACTION_UP -> if (dragged) map.cameraMoved() else map.click(PointF(event.x, event.y))
        }
        return true
    }
}

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapClickListener { fun onMapClick(point: LatLng): Boolean }

    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 1.0)
        private set
    val projection = Projection()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    /** The style is built at once; the callback follows on the main thread, as after a real load. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val loaded = Style(builder)
        style = loaded
        view.post { if (style === loaded) callback?.onStyleLoaded(loaded) }
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target, update.zoom)
        cameraMoved()
    }

    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    internal fun cameraMoved() {
        view.post { idleListeners.toList().forEach { it.onCameraIdle() } }
    }

    internal fun panBy(dx: Float, dy: Float) {
        val (x, y) = projection.world(cameraPosition.target ?: LatLng(0.0, 0.0))
        cameraPosition = cameraPosition.copy(target = projection.unworld(x + dx, y + dy))
    }

    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.toList().firstOrNull { it.onMapClick(latLng) }
    }

    /**
     * This stub's projection ignores bearing, tilt and padding, so north is always up, unlike
     * MapLibre's, which takes all three into account.
     */
    inner class Projection internal constructor() {
        private val worldSize get() = 512.0 * view.resources.displayMetrics.density * 2.0.pow(cameraPosition.zoom)

        /** World pixels at the current zoom, in doubles: floats lose whole pixels at street zooms. */
        internal fun world(latLng: LatLng): Pair<Double, Double> {
            val lat = latLng.latitude.coerceIn(-85.05112878, 85.05112878) * PI / 180
            return (latLng.longitude + 180) / 360 * worldSize to (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * worldSize
        }

        internal fun unworld(x: Double, y: Double): LatLng {
            val n = PI * (1 - 2 * y / worldSize)
            return LatLng(atan((exp(n) - exp(-n)) / 2) * 180 / PI, x / worldSize * 360 - 180)
        }

        fun toScreenLocation(latLng: LatLng): PointF {
            val (cx, cy) = world(cameraPosition.target ?: LatLng(0.0, 0.0))
            val (x, y) = world(latLng)
            return PointF((x - cx + view.width / 2.0).toFloat(), (y - cy + view.height / 2.0).toFloat())
        }

        fun fromScreenLocation(point: PointF): LatLng {
            val (cx, cy) = world(cameraPosition.target ?: LatLng(0.0, 0.0))
            return unworld(cx + point.x - view.width / 2.0, cy + point.y - view.height / 2.0)
        }

        val visibleRegion: VisibleRegion
            get() {
                val northWest = fromScreenLocation(PointF(0f, 0f))
                val southEast = fromScreenLocation(PointF(view.width.toFloat(), view.height.toFloat()))
                return VisibleRegion(LatLngBounds(northWest.latitude, southEast.longitude, southEast.latitude, northWest.longitude))
            }
    }
}
