// Stand-in for MapLibre Native's entry point (org.maplibre.android.MapLibre), a native renderer that
// can't run on a JVM: it only remembers the application context it was initialised with.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
