/*
 * Configures MapLibre's ambient cache. initialize applies the saved limit, applyLimit checks a
 * megabyte size and sets it in bytes, and clear empties the cache. Each call first obtains the
 * MapLibre instance, so the offline manager is used only after the library is set up. MapLibre's
 * callback results are re-posted to the main looper, so every onResult runs on the main thread.
 */
package net.talsano.core.ui

import android.content.Context
import android.os.Handler
import android.os.Looper

import org.maplibre.android.MapLibre
import org.maplibre.android.offline.OfflineManager

/**
 * Small wrapper around MapLibre's ambient cache.
 */
object MapCacheController {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun initialize(context: Context) {
        val app = context.applicationContext
        MapLibre.getInstance(app)
        // No result callback is passed here, so the outcome at startup is not reported.
        applyLimit(app, MapCachePreferences(app).limitMb())
    }

    fun applyLimit(context: Context, limitMb: Int, onResult: ((Result<Unit>) -> Unit)? = null) {
        val app = context.applicationContext
        // Values outside 128, 256 and 512 become 256; for example 300 becomes 256. A limit of 512
        // is sent as 536,870,912 bytes, computed in Long.
        val safeLimit = limitMb.takeIf { it in MapCachePreferences.SUPPORTED_LIMITS_MB }
            ?: MapCachePreferences.DEFAULT_LIMIT_MB
        MapLibre.getInstance(app)
        OfflineManager.getInstance(app).setMaximumAmbientCacheSize(
            safeLimit.toLong() * 1024L * 1024L,
            object : OfflineManager.FileSourceCallback {
                override fun onSuccess() {
                    mainHandler.post { onResult?.invoke(Result.success(Unit)) }
                }

                override fun onError(message: String) {
                    // A blank MapLibre error message is replaced by a German fallback text.
                    mainHandler.post {
                        onResult?.invoke(
                            Result.failure(
                                IllegalStateException(message.ifBlank { "Karten-Cache konnte nicht angepasst werden." }),
                            ),
                        )
                    }
                }
            },
        )
    }

    fun clear(context: Context, onResult: (Result<Unit>) -> Unit) {
        val app = context.applicationContext
        MapLibre.getInstance(app)
        OfflineManager.getInstance(app).clearAmbientCache(object : OfflineManager.FileSourceCallback {
            override fun onSuccess() {
                mainHandler.post { onResult(Result.success(Unit)) }
            }

            override fun onError(message: String) {
                mainHandler.post {
                    onResult(
                        Result.failure(
                            IllegalStateException(message.ifBlank { "Karten-Cache konnte nicht geleert werden." }),
                        ),
                    )
                }
            }
        })
    }
}
