/*
 * Renders a trip summary as a 1080×1920 PNG story image, then shares it or copies it into the
 * shared image collection. `render` draws onto one bitmap through the private draw helpers, each
 * of which works in fixed pixel coordinates for that canvas size, and writes the result to the app
 * cache. The returned `File` is the input for both `share` and `save`, so `render` must run first.
 * No state is kept between calls; every paint is built fresh where it is used.
 */
package net.talsano.feature.profile

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import net.talsano.core.model.GeoPoint
import net.talsano.core.ui.AppI18n

object StoryShare {

    private val green = Color.rgb(73, 184, 34)          // #49B822
    private val greenLight = Color.rgb(145, 232, 86)    // #91E856
    private val background = Color.rgb(5, 13, 10)
    private val surface = Color.rgb(16, 29, 23)
    private val textPrimary = Color.rgb(246, 249, 247)
    private val textSecondary = Color.rgb(170, 188, 178)

    /**
     * Helpers draw in call order, so the background fill and contour lines must come first to end
     * up under every later layer.
     */
    fun render(context: Context, data: StoryResultData): File {
        val width = 1080
        val height = 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(background)
        drawContours(canvas)
        drawBrand(canvas)
        drawBadge(canvas, data.badge)
        drawTitle(canvas, data.title, data.dateLabel)
        drawTrack(canvas, data.points)
        drawStats(canvas, data)
        drawFooter(canvas)

        // The cache subfolder is created on demand; `mkdirs` is a no-op when it already exists.
        val directory = File(context.cacheDir, "story").apply { mkdirs() }
        // The name is unique only to the second, so two renders within the same second write to
        // the same file and the later one replaces the earlier.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        val file = File(directory, "talsano_story_$stamp.png")

        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // The pixels are already written to disk at this point, so the bitmap is freed here and
        // must not be touched afterwards.
        bitmap.recycle()
        return file
    }

    fun share(context: Context, file: File) {
        // The authority must match a `FileProvider` declared with this `.files` suffix whose paths
        // cover the cache `story` folder, or `getUriForFile` throws `IllegalArgumentException`.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            file,
        )
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, "Meine Tour mit talsaNo.net")
            // Lets the chosen target app read the content URI without the app's own file access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "Ergebnis teilen"))
    }

    /**
     * Returns the new media URI, or null when the resolver refuses the insert or yields no output
     * stream.
     */
    fun save(context: Context, file: File): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // From Android Q the row gets a folder under Pictures and is marked pending, so
            // galleries hide it until the copy below has finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/talsaNo")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null

        try {
            resolver.openOutputStream(uri)?.use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: return null

            // Clearing the pending flag publishes the finished image. Below Q no flag was set, so
            // there is nothing to clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            }
            return uri
        } catch (throwable: Throwable) {
            resolver.delete(uri, null, null)
            throw throwable
        }
    }

    private fun drawContours(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f
            color = Color.argb(24, 92, 211, 57)
        }

        // Draws 18 wavy lines with base heights from 100 to 100 + 17·105 = 1885, so they span the
        // whole canvas height.
        repeat(18) { index ->
            val path = Path()
            val baseY = 100f + index * 105f
            // The range includes 1080, giving 61 points per line, so each line reaches the right
            // edge.
            for (x in 0..1080 step 18) {
                // Two phase-shifted waves that differ per line index. Their sum stays within ±57
                // px of the base height.
                val wave = sin((x / 150.0) + index * 0.55) * 35.0 +
                    cos((x / 290.0) - index) * 22.0
                val y = (baseY + wave).toFloat()
                if (x == 0) path.moveTo(x.toFloat(), y) else path.lineTo(x.toFloat(), y)
            }
            canvas.drawPath(path, paint)
        }
    }

    private fun drawBrand(canvas: Canvas) {
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = green
            textSize = 70f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        val lightPaint = Paint(brandPaint).apply { color = textPrimary }
        canvas.drawText("e", 72f, 115f, brandPaint)
        canvas.drawText("Lader", 110f, 115f, lightPaint)

        val badgeX = 300f
        val badgeRect = RectF(badgeX, 63f, badgeX + 118f, 121f)
        canvas.drawRoundRect(
            badgeRect,
            17f,
            17f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = green },
        )
        canvas.drawText(
            ".net",
            badgeX + 17f,
            106f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 38f
                typeface = Typeface.DEFAULT_BOLD
            },
        )
    }

    private fun drawBadge(canvas: Canvas, badge: String) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = green
            textSize = 27f
            typeface = Typeface.DEFAULT_BOLD
        }
        // The pill is the uppercased text width plus 52 px padding. Measuring and drawing the same
        // uppercased string with the same locale keeps the text inside the pill.
        val width = paint.measureText(badge.uppercase(AppI18n.locale())) + 52f
        // The right edge is fixed at 1012, so the pill grows leftwards. For example, 200 px of
        // text gives a width of 252 and a left edge at 760.
        val rect = RectF(1080f - width - 68f, 68f, 1012f, 122f)

        canvas.drawRoundRect(
            rect,
            27f,
            27f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(65, 110, 230, 66) },
        )
        canvas.drawCircle(rect.left + 22f, rect.centerY(), 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = greenLight })
        canvas.drawText(badge.uppercase(AppI18n.locale()), rect.left + 36f, 105f, paint)
    }

    private fun drawTitle(canvas: Canvas, title: String, date: String) {
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textPrimary
            textSize = 64f
            typeface = Typeface.DEFAULT_BOLD
        }
        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textSecondary
            textSize = 31f
        }

        // Wraps the title within 936 px, which is the canvas width minus 72 px on each side. A
        // second line sits 75 px lower, at baseline 295, and any text beyond two lines is dropped.
        drawWrappedText(canvas, title, 72f, 220f, 936f, titlePaint, 75f, maxLines = 2)
        canvas.drawText(date, 74f, 372f, datePaint)
    }

    private fun drawTrack(canvas: Canvas, points: List<GeoPoint>) {
        val rect = RectF(56f, 425f, 1024f, 1165f)
        canvas.drawRoundRect(
            rect,
            38f,
            38f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(238, 10, 24, 18) },
        )

        // Track area inside the panel: x from 112 to 968 (856 px) and y from 481 to 1109 (628 px).
        val inner = RectF(rect.left + 56f, rect.top + 56f, rect.right - 56f, rect.bottom - 56f)
        // A path needs at least two points, so an empty or single-point track shows a centred
        // placeholder text instead.
        if (points.size < 2) {
            canvas.drawText(
                "Keine Trackdaten verfügbar",
                rect.centerX(),
                rect.centerY(),
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = textSecondary
                    textSize = 34f
                    textAlign = Paint.Align.CENTER
                },
            )
            return
        }

        val west = points.minOf { it.lng }
        val east = points.maxOf { it.lng }
        val south = points.minOf { it.lat }
        val north = points.maxOf { it.lat }
        // The floor of 0.00001 keeps the scale finite when all points share a longitude or
        // latitude.
        val lngSpan = max(east - west, 0.00001)
        val latSpan = max(north - south, 0.00001)
        // One uniform scale for both axes keeps the track's proportions. For example, a longitude
        // span of 0.02 and a latitude span of 0.01 give min(42800, 62800) = 42800, so the track is
        // drawn 856 × 428 px.
        val scale = min(inner.width() / lngSpan.toFloat(), inner.height() / latSpan.toFloat())
        val drawWidth = lngSpan.toFloat() * scale
        val drawHeight = latSpan.toFloat() * scale
        val offsetX = inner.left + (inner.width() - drawWidth) / 2f
        // Centres the scaled track in the spare space. In the example above the vertical offset is
        // 481 + (628 − 428) / 2 = 581.
        val offsetY = inner.top + (inner.height() - drawHeight) / 2f

        fun mapPoint(point: GeoPoint): Pair<Float, Float> {
            val x = offsetX + ((point.lng - west).toFloat() * scale)
            // Latitude grows upwards while canvas y grows downwards, so y is measured back from
            // the bottom of the drawn box, putting north at the top.
            val y = offsetY + drawHeight - ((point.lat - south).toFloat() * scale)
            return x to y
        }

        val path = Path()
        points.forEachIndexed { index, point ->
            val (x, y) = mapPoint(point)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }

        // A wider, translucent dark stroke is drawn first so that the narrower green stroke on top
        // of it appears to have a shadow.
        canvas.drawPath(
            path,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(95, 0, 0, 0)
                style = Paint.Style.STROKE
                strokeWidth = 26f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            },
        )
        canvas.drawPath(
            path,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = green
                style = Paint.Style.STROKE
                strokeWidth = 15f
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            },
        )

        // The start point is a white ring with a green centre, and the end point is a light ring
        // with a background-coloured centre. The end marker is drawn last, so it sits on top where
        // a loop returns to its start.
        mapPoint(points.first()).let { (x, y) ->
            canvas.drawCircle(x, y, 18f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            canvas.drawCircle(x, y, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = green })
        }
        mapPoint(points.last()).let { (x, y) ->
            canvas.drawCircle(x, y, 22f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = greenLight })
            canvas.drawCircle(x, y, 10f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background })
        }
    }

    private fun drawStats(canvas: Canvas, data: StoryResultData) {
        val gap = 26f
        val left = 56f
        val top = 1215f
        // Two columns with a 26 px gap between 56 px margins: (1080 − 112 − 26) / 2 = 471 px per
        // card. The rows span y 1215–1420 and 1446–1651.
        val cardWidth = (1080f - left * 2f - gap) / 2f
        val cardHeight = 205f

        statCard(canvas, RectF(left, top, left + cardWidth, top + cardHeight), data.distanceLabel, "DISTANZ")
        statCard(
            canvas,
            RectF(left + cardWidth + gap, top, 1080f - left, top + cardHeight),
            data.durationLabel,
            "ZEIT",
        )
        statCard(
            canvas,
            RectF(left, top + cardHeight + gap, left + cardWidth, top + cardHeight * 2f + gap),
            data.speedLabel,
            "Ø TEMPO",
        )
        statCard(
            canvas,
            RectF(left + cardWidth + gap, top + cardHeight + gap, 1080f - left, top + cardHeight * 2f + gap),
            data.elevationLabel,
            "ANSTIEG",
        )
    }

    private fun statCard(canvas: Canvas, rect: RectF, value: String, label: String) {
        canvas.drawRoundRect(
            rect,
            30f,
            30f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = surface },
        )

        // The value and label baselines are fixed offsets from the card top. A long value string
        // is neither measured nor clipped.
        canvas.drawText(
            value,
            rect.left + 30f,
            rect.top + 91f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = textPrimary
                textSize = 49f
                typeface = Typeface.DEFAULT_BOLD
            },
        )
        canvas.drawText(
            label,
            rect.left + 31f,
            rect.top + 148f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = greenLight
                textSize = 25f
                letterSpacing = 0.08f
                typeface = Typeface.DEFAULT_BOLD
            },
        )
    }

    private fun drawFooter(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textSecondary
            textSize = 28f
            textAlign = Paint.Align.CENTER
        }
        // The x position of 540 is half the canvas width, which centres the text because the paint
        // aligns to the centre.
        canvas.drawText("Deine Tour. Deine Community.", 540f, 1810f, paint)
        canvas.drawText(
            "#talsaNo #Fahrrad #Tour",
            540f,
            1860f,
            Paint(paint).apply {
                color = greenLight
                textSize = 25f
            },
        )
    }

    /**
     * Greedy word wrap that draws at most `maxLines` lines at `lineHeight` spacing. Any words left
     * over once the limit is reached are not drawn, and no ellipsis is added.
     */
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        maxWidth: Float,
        paint: Paint,
        lineHeight: Float,
        maxLines: Int,
    ) {
        // Splitting on whitespace runs collapses repeated spaces. Empty or blank text yields one
        // empty word, so nothing gets drawn.
        val words = text.trim().split(Regex("\\s+"))
        var line = ""
        var lineCount = 0

        for (word in words) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // A word always goes onto an empty line, even if it alone is wider than `maxWidth`.
            // Such a line is drawn at full length rather than broken.
            if (line.isEmpty() || paint.measureText(candidate) <= maxWidth) {
                line = candidate
            } else {
                canvas.drawText(line, x, y + lineCount * lineHeight, paint)
                lineCount += 1
                // Stops as soon as the last allowed line is drawn, so the word that did not fit
                // and all later words are dropped.
                if (lineCount >= maxLines) return
                line = word
            }
        }

        // Draws the final partial line only if the line limit was not already used up.
        if (line.isNotBlank() && lineCount < maxLines) {
            canvas.drawText(line, x, y + lineCount * lineHeight, paint)
        }
    }
}
