// Stand-in for MapLibre's OfflineManager (org.maplibre.android.offline): keeps the ambient-cache limit
// it is given and the number of clears, and calls back on success on the calling thread.
package org.maplibre.android.offline

import android.content.Context

class OfflineManager private constructor() {
    interface FileSourceCallback {
        fun onSuccess()
        fun onError(message: String)
    }

    /** Bytes; the renderer's default until set. */
    var maximumAmbientCacheSize: Long = 50L * 1024L * 1024L
        private set
    var ambientCacheClears: Int = 0
        private set

    fun setMaximumAmbientCacheSize(size: Long, callback: FileSourceCallback?) {
        maximumAmbientCacheSize = size
        callback?.onSuccess()
    }

    fun clearAmbientCache(callback: FileSourceCallback?) {
        ambientCacheClears += 1
        callback?.onSuccess()
    }

    companion object {
        private val instance = OfflineManager()

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): OfflineManager = instance
    }
}
