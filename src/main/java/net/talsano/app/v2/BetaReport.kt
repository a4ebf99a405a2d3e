/*
 * Turns beta-feedback inputs into upload material. A window is drawn into a bitmap, the bitmap
 * becomes JPEG bytes capped in size, and the report's text values become text/plain request bodies
 * keyed by form field name.
 */
package net.talsano.app.v2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.view.Window
import java.io.ByteArrayOutputStream
import net.talsano.core.ui.MapNetworkState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Draws the window's view tree into a new bitmap of the window's size.
internal fun Window.captureWindowBitmap(): Bitmap? {
    val view = decorView
    // A window that is not yet laid out has a zero size, and Bitmap.createBitmap rejects zero
    // dimensions, so null is returned instead.
    if (view.width <= 0 || view.height <= 0) return null
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

// JPEG bytes for the report, scaled down to at most 1280 px on the longer side.
internal fun Bitmap.toReportJpeg(): ByteArray {
    val longer = maxOf(width, height)
    val scaled = if (longer > 1280) {
        // Both sides scale by 1280/longer with integer division. For example, 2400×1080 becomes
        // 1280×576, while 1200×800 is kept unscaled.
        Bitmap.createScaledBitmap(this, width * 1280 / longer, height * 1280 / longer, true)
    } else {
        this
    }
    val out = ByteArrayOutputStream()
    // Quality 82 on the 0–100 JPEG scale.
    scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
    // Only the temporary scaled copy is recycled; the receiver still belongs to the caller, who
    // may keep showing it.
    if (scaled !== this) scaled.recycle()
    return out.toByteArray()
}

// The text fields of the multipart beta report.
internal fun betaIssueFields(
    type: BetaIssueType,
    summary: String,
    details: String,
    section: String,
    networkState: MapNetworkState,
    log: String,
): Map<String, RequestBody> {
    // Every entry becomes its own text/plain part, including details, which may be empty after
    // trim.
    val text = "text/plain".toMediaType()
    return mapOf(
        "type" to type.name.lowercase(),
        "category" to type.category,
        "summary" to summary.trim(),
        "details" to details.trim(),
        "section" to section,
        "network_state" to networkState.name.lowercase(),
        "app_version" to "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
        "build_channel" to BuildConfig.BUILD_CHANNEL,
        "device" to "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
        "technical_log" to log,
    ).mapValues { (_, value) -> value.toRequestBody(text) }
}
