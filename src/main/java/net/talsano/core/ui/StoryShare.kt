/*
 * Renders a 1080×1920 portrait summary image of a ride onto a bitmap, writes it as a PNG into the
 * app cache, and can either pass that file to a send chooser or copy it into the shared image
 * collection. render paints the layers back to front in a fixed order (background, contours,
 * brand, badge, title, map, stat cards, footer), so each later layer covers the earlier ones. The
 * map layer projects the track with Web Mercator at a zoom chosen to fit the track. It fetches map
 * tiles over HTTP through a per-zoom disk cache, and draws generated contour lines when no tile
 * loads. share and save only work on the File that render returned; neither draws anything.
 */
package net.talsano.core.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import net.talsano.core.model.GeoPoint
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan

/**
 * Holds no mutable state, only colour constants. Every draw helper uses absolute pixel positions
 * that assume the WIDTH×HEIGHT canvas, so changing these sizes means moving the hard-coded y
 * values as well.
 */
object StoryShare {
  private const val WIDTH = 1080
  private const val HEIGHT = 1920

  private val green = Color.rgb(86, 205, 38)
  private val greenBright = Color.rgb(119, 235, 61)
  private val greenSoft = Color.rgb(77, 169, 49)
  private val backgroundTop = Color.rgb(1, 7, 6)
  private val backgroundBottom = Color.rgb(3, 17, 11)
  private val cardSurface = Color.rgb(6, 24, 17)
  private val textPrimary = Color.rgb(248, 250, 249)
  private val textSecondary = Color.rgb(186, 193, 189)

  /**
   * Runs on the calling thread and can block there, because drawMap may fetch several tiles over
   * the network, each with a 5 s connect and a 7 s read timeout. The file name has one-second
   * resolution, so two renders within the same second write the same path and the later one
   * replaces the earlier.
   */
  fun render(
    context: Context,
    data: StoryResultData,
  ): File {
    val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawBackground(canvas)
    drawContours(canvas)
    drawBrand(canvas)
    drawStatusBadge(canvas, storyStatus(data))
    drawTitle(canvas, data)
    drawMap(context, canvas, data.points)
    drawStats(canvas, data)
    drawFooter(canvas, data)

    val dir = File(context.cacheDir, "story")
    dir.mkdirs()
    val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    val file = File(dir, "talsano_story_$timestamp.png")
    FileOutputStream(file).use { out ->
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    // The bitmap is freed once the PNG is written; only the file outlives this call.
    bitmap.recycle()
    return file
  }

  fun share(
    context: Context,
    file: File,
    data: StoryResultData? = null,
  ) {
    // getUriForFile throws IllegalArgumentException unless a FileProvider with exactly this
    // authority is registered and covers the story directory under cacheDir.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
      type = "image/png"
      putExtra(Intent.EXTRA_STREAM, uri)
      putExtra(
        Intent.EXTRA_TEXT,
        data?.let { summary ->
          "${summary.title} · ${summary.distanceLabel} · ${summary.durationLabel}\n#talsaNo #Fahrrad"
        } ?: "Meine Fahrt mit talsaNo.net\n#talsaNo #Fahrrad",
      )
      putExtra(Intent.EXTRA_TITLE, data?.title ?: "talsaNo.net")
      // Without this grant the receiving app could not open the content URI.
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Ergebnis teilen"))
  }

  /**
   * Returns the MediaStore URI of the copy, or null when insert or openOutputStream yields null.
   * An exception during the copy deletes the inserted row and is rethrown to the caller.
   */
  fun save(context: Context, file: File): Uri? {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
      put(MediaStore.Images.Media.MIME_TYPE, "image/png")
      // On API 29 and later the row is created as pending, which keeps it hidden from other apps
      // until IS_PENDING is cleared below. Older APIs lack these columns, so there the row is
      // visible at once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/talsaNo")
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
    return try {
      resolver.openOutputStream(uri)?.use { out ->
        file.inputStream().use { input -> input.copyTo(out) }
      } ?: return null
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Clearing first makes the update touch only IS_PENDING instead of rewriting the name and
        // path.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
      }
      uri
    } catch (t: Throwable) {
      resolver.delete(uri, null, null)
      throw t
    }
  }

  /**
   * Lays a top-to-bottom gradient over the whole canvas, then a green band between y 1400 and
   * 1880. The band's alpha peaks 35% of the way from 1420 to 1850, at about y 1570, behind the
   * stat cards and mountains.
   */
  private fun drawBackground(canvas: Canvas) {
    val bg = LinearGradient(
      0f,
      0f,
      0f,
      HEIGHT.toFloat(),
      backgroundTop,
      backgroundBottom,
      Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), Paint(Paint.ANTI_ALIAS_FLAG).apply {
      shader = bg
    })

    val bottomGlow = LinearGradient(
      0f,
      1420f,
      0f,
      1850f,
      intArrayOf(
        Color.TRANSPARENT,
        Color.argb(38, 83, 211, 43),
        Color.argb(8, 83, 211, 43),
        Color.TRANSPARENT,
      ),
      floatArrayOf(0f, 0.35f, 0.72f, 1f),
      Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 1400f, WIDTH.toFloat(), 1880f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      shader = bottomGlow
    })
  }

  private fun drawContours(canvas: Canvas) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 1.45f
      color = Color.argb(22, 84, 194, 113)
    }
    // Draws 24 lines spaced 92 px apart starting at y -40. The last base is -40 + 23·92 = 2076, so
    // with a wave amplitude of at most 31 + 18 = 49 px the lines cover the full height.
    for (i in 0 until 24) {
      val path = Path()
      val baseY = -40f + i * 92f
      // Samples every 15 px from x -40 to 1115, so each line starts and ends outside the canvas.
      // The phase terms in i shift each line so neighbouring lines do not run parallel.
      for (x in -40..WIDTH + 40 step 15) {
        val wave = sin(x / 125.0 + i * 0.62) * 31.0 + cos(x / 205.0 - i * 0.34) * 18.0
        val y = (baseY + wave).toFloat()
        if (x == -40) path.moveTo(x.toFloat(), y) else path.lineTo(x.toFloat(), y)
      }
      canvas.drawPath(path, paint)
    }
  }

  /**
   * Measures the three text runs with their own paints and draws them one after another, so the
   * combined word is centred while the first and last runs stay green.
   */
  private fun drawBrand(canvas: Canvas) {
    val baseline = 112f
    val paintE = textPaint(green, 68f, bold = true)
    val paintLader = textPaint(textPrimary, 68f, bold = true)
    val paintDot = textPaint(green, 68f, bold = true)
    val eText = "e"
    val laderText = "Lader"
    val dotText = ".net"
    val total = paintE.measureText(eText) + paintLader.measureText(laderText) + paintDot.measureText(dotText)
    var x = (WIDTH - total) / 2f
    canvas.drawText(eText, x, baseline, paintE)
    x += paintE.measureText(eText)
    canvas.drawText(laderText, x, baseline, paintLader)
    x += paintLader.measureText(laderText)
    canvas.drawText(dotText, x, baseline, paintDot)

    // The underline starts 2 px right of the text start and is 118 px long. The dot sits 139 px
    // from the start, 21 px past the end of the line.
    val underlineStart = (WIDTH - total) / 2f + 2f
    val underlineY = 137f
    canvas.drawLine(underlineStart, underlineY, underlineStart + 118f, underlineY, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = green
      strokeWidth = 8f
      strokeCap = Paint.Cap.ROUND
    })
    canvas.drawCircle(underlineStart + 139f, underlineY, 6f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = green
    })
  }

  /**
   * Matches case-insensitively using the AppI18n locale. Any badge containing "tour" gives
   * "GEFAHREN"; everything else, including an empty badge, gives "AUFGEZEICHNET". drawTitle and
   * drawFooter compare against the literal "GEFAHREN", so both must change if this string changes.
   */
  private fun storyStatus(data: StoryResultData): String {
    val badge = data.badge.lowercase(AppI18n.locale())
    return if (badge.contains("tour")) "GEFAHREN" else "AUFGEZEICHNET"
  }

  private fun drawStatusBadge(canvas: Canvas, status: String) {
    val textPaint = textPaint(greenBright, 27f, bold = true)
    // The pill is at least 330 px wide. Wider text adds 95 px, which is the 76 px offset before
    // the text plus 19 px after it.
    val width = maxOf(330f, textPaint.measureText(status) + 95f)
    // The badge is 63 px tall with a 31 px corner radius, so its ends are fully rounded.
    val rect = RectF((WIDTH - width) / 2f, 170f, (WIDTH + width) / 2f, 233f)
    canvas.drawRoundRect(rect, 31f, 31f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(28, 87, 225, 40)
    })
    canvas.drawRoundRect(rect, 31f, 31f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(185, 90, 210, 43)
      style = Paint.Style.STROKE
      strokeWidth = 2f
    })
    canvas.drawCircle(rect.left + 47f, rect.centerY(), 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = greenBright
    })
    // The +10 shift lowers the 27 px baseline so the text sits roughly centred on the dot.
    canvas.drawText(status, rect.left + 76f, rect.centerY() + 10f, textPaint)
  }

  private fun drawTitle(canvas: Canvas, data: StoryResultData) {
    val maxTextWidth = 980f
    var titleSize = 72f
    val titlePaint = textPaint(textPrimary, titleSize, bold = true).apply {
      textAlign = Paint.Align.CENTER
    }
    val title = data.title.ifBlank { "Meine Fahrt" }
    // Shrinks the title in 2 px steps from 72 while it is wider than 980 px. The sizes run 72, 70,
    // …, 50, 48, so the smallest size is 48, and a title still wider than that is drawn anyway and
    // may run past both canvas edges.
    while (titlePaint.measureText(title) > maxTextWidth && titleSize > 49f) {
      titleSize -= 2f
      titlePaint.textSize = titleSize
    }
    canvas.drawText(title, WIDTH / 2f, 326f, titlePaint)

    val status = if (storyStatus(data) == "GEFAHREN") "Tour" else "Aufzeichnung"
    val date = data.dateLabel.ifBlank { "Heute" }
    // Gives a line such as "Heute  •  12,3 km Tour". The date and the rest are measured with
    // different paints and drawn side by side, so the pair is centred as one line.
    val meta = "  •  ${data.distanceLabel} $status"
    val datePaint = textPaint(greenBright, 29f, bold = false)
    val metaPaint = textPaint(textSecondary, 29f, bold = false)
    val fullWidth = datePaint.measureText(date) + metaPaint.measureText(meta)
    val start = (WIDTH - fullWidth) / 2f
    canvas.drawText(date, start, 381f, datePaint)
    canvas.drawText(meta, start + datePaint.measureText(date), 381f, metaPaint)
  }

  /**
   * Draws the card frame and clips to a rounded inner area. Then it either shows a message when
   * there are fewer than two points, or draws tiles (or the fallback), a dimming overlay, the
   * route, the markers and the attribution. Each path restores the canvas exactly once.
   */
  private fun drawMap(context: Context, canvas: Canvas, points: List<GeoPoint>) {
    val mapRect = RectF(42f, 425f, 1038f, 1250f)
    canvas.drawRoundRect(mapRect, 38f, 38f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(28, 103, 226, 56)
    })
    canvas.drawRoundRect(mapRect, 38f, 38f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(155, 109, 217, 62)
      style = Paint.Style.STROKE
      strokeWidth = 2f
    })

    val inner = RectF(mapRect.left + 5f, mapRect.top + 5f, mapRect.right - 5f, mapRect.bottom - 5f)
    val clip = Path().apply { addRoundRect(inner, 34f, 34f, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(clip)
    canvas.drawColor(Color.rgb(4, 18, 14))
    // This branch must restore before returning; otherwise the clip would stay active for
    // drawStats and drawFooter. The message is drawn after the restore, so it is not clipped.
    if (points.size < 2) {
      drawDarkFallback(canvas, inner)
      canvas.restore()
      canvas.drawText(
        "Keine Trackdaten verfügbar",
        mapRect.centerX(),
        mapRect.centerY(),
        textPaint(textSecondary, 34f, bold = false).apply { textAlign = Paint.Align.CENTER },
      )
      return
    }

    // The inner area is 986×815, so with an 86 px margin on each side the track must fit in
    // 814×643 world pixels.
    val targetWidth = inner.width() - 86.0 * 2
    val targetHeight = inner.height() - 86.0 * 2
    val zoom = chooseZoom(points, targetWidth, targetHeight)
    val world = points.map { mercatorWorldPixels(it, zoom) }
    // The origin is the centre of the track's bounding box in world pixels. worldLeft and worldTop
    // shift that centre onto the centre of the inner area.
    val originX = (world.minOf { it.first } + world.maxOf { it.first }) / 2.0
    val originY = (world.minOf { it.second } + world.maxOf { it.second }) / 2.0
    val worldLeft = originX - inner.width() / 2.0
    val worldTop = originY - inner.height() / 2.0

    // Returns true when at least one tile loaded. Missing tiles leave gaps that show the plain
    // base colour painted at the clip.
    val tilesDrawn = drawDarkTopoTiles(context, canvas, inner, zoom, worldLeft, worldTop)
    if (!tilesDrawn) {
      drawDarkFallback(canvas, inner)
    }

    canvas.drawRect(
      inner,
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(72, 0, 18, 11)
      },
    )

    val route = Path()
    // Maps each point to the canvas by its offset from worldLeft and worldTop plus the inner
    // origin. A point at the bounding-box centre therefore lands on inner's centre.
    points.forEachIndexed { index, point ->
      val (wx, wy) = mercatorWorldPixels(point, zoom)
      val x = inner.left + (wx - worldLeft).toFloat()
      val y = inner.top + (wy - worldTop).toFloat()
      if (index == 0) route.moveTo(x, y) else route.lineTo(x, y)
    }
    // Three strokes drawn from widest and faintest to narrowest and brightest form a glow around
    // the line.
    canvas.drawPath(route, routePaint(Color.argb(42, 119, 255, 66), 38f))
    canvas.drawPath(route, routePaint(Color.argb(100, 103, 240, 50), 25f))
    canvas.drawPath(route, routePaint(greenBright, 11f))

    // Repeats the mapping used for the route, so the markers sit exactly on the route's ends.
    fun pointOf(point: GeoPoint): Pair<Float, Float> {
      val (wx, wy) = mercatorWorldPixels(point, zoom)
      return Pair(inner.left + (wx - worldLeft).toFloat(), inner.top + (wy - worldTop).toFloat())
    }

    val (sx, sy) = pointOf(points.first())
    val (ex, ey) = pointOf(points.last())
    // The finish marker is drawn after the start marker, so on a round trip it covers the start.
    drawStartMarker(canvas, sx, sy)
    drawFinishMarker(canvas, ex, ey)

    canvas.drawText(
      "© OpenStreetMap · OpenTopoMap",
      inner.left + 16f,
      inner.bottom - 16f,
      textPaint(Color.argb(190, 235, 239, 236), 16f, bold = false),
    )
    // Pairs with the save before clipPath.
    canvas.restore()
  }

  /**
   * Covers the visible world rectangle with 256 px tiles. Rows outside 0 until 2^zoom lie beyond
   * the map and are skipped. Columns are wrapped modulo the tile count when fetching, but are
   * placed at their unwrapped position. The result reports whether any tile was drawn.
   */
  private fun drawDarkTopoTiles(
    context: Context,
    canvas: Canvas,
    inner: RectF,
    zoom: Int,
    worldLeft: Double,
    worldTop: Double,
  ): Boolean {
    val tileSize = 256.0
    val tileCount = 1 shl zoom
    val worldRight = worldLeft + inner.width()
    val worldBottom = worldTop + inner.height()
    // For example, a worldLeft of 563200.0 gives floor(563200 / 256) = 2200 as the first column.
    val startX = floor(worldLeft / tileSize).toInt()
    val endX = floor(worldRight / tileSize).toInt()
    val startY = floor(worldTop / tileSize).toInt()
    val endY = floor(worldBottom / tileSize).toInt()
    // Darkens the tiles and tints them green.
    val darkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      colorFilter = ColorMatrixColorFilter(
        ColorMatrix(
          floatArrayOf(
            0.24f, 0.05f, 0.02f, 0f, -10f,
            0.03f, 0.34f, 0.04f, 0f, -9f,
            0.02f, 0.08f, 0.20f, 0f, -8f,
            0f, 0f, 0f, 1f, 0f,
          ),
        ),
      )
    }
    var drawn = false
    for (tileY in startY..endY) {
      if (tileY !in 0 until tileCount) continue
      for (tileX in startX..endX) {
        // Kotlin's % keeps the sign of the dividend, so the extra + tileCount is needed. At zoom
        // 3, column -1 becomes ((-1 % 8) + 8) % 8 = 7.
        val wrappedX = ((tileX % tileCount) + tileCount) % tileCount
        val bitmap = fetchTopoTile(context, zoom, wrappedX, tileY) ?: continue
        drawn = true
        // Uses the unwrapped tileX, so a wrapped tile still lands next to its neighbour on screen.
        val left = inner.left + (tileX * tileSize - worldLeft).toFloat()
        val top = inner.top + (tileY * tileSize - worldTop).toFloat()
        canvas.drawBitmap(
          bitmap,
          null,
          RectF(left, top, left + tileSize.toFloat(), top + tileSize.toFloat()),
          darkPaint,
        )
      }
    }
    return drawn
  }

  /**
   * Tiles are cached under cacheDir/story_topo_tile_cache/<zoom>/<x>_<y>.png. A non-empty cached
   * file is decoded and returned, or null if it does not decode; no network request is made in
   * that case.
   */
  private fun fetchTopoTile(context: Context, zoom: Int, x: Int, y: Int): Bitmap? {
    val dir = File(context.cacheDir, "story_topo_tile_cache/$zoom").apply { mkdirs() }
    val file = File(dir, "${x}_$y.png")
    if (file.exists() && file.length() > 0L) {
      return runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
    }
    return runCatching {
      // The base URL can be overridden through the system property talsano.topo.url; the path form
      // /zoom/x/y.png is always appended.
      val connection = (URL((System.getProperty("talsano.topo.url") ?: "https://tile.opentopomap.org") + "/$zoom/$x/$y.png").openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 7_000
        setRequestProperty("User-Agent", "talsaNoAndroidV2/2.0 StoryShare")
      }
      try {
        connection.inputStream.use { input ->
          val bytes = input.readBytes()
          // A failed cache write is ignored, and the bitmap is still decoded from the downloaded
          // bytes.
          runCatching { file.writeBytes(bytes) }
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
      } finally {
        // Runs whether the read succeeds or throws. The outer runCatching turns any failure, such
        // as a timeout or an HTTP error, into null.
        connection.disconnect()
      }
    }.getOrNull()
  }

  /**
   * Fills the area with a diagonal gradient and 14 sine lines spaced 58 px apart from top + 30.
   * The last line sits at top + 784, inside the 815 px inner height. The first sample uses exact
   * float equality, which holds because x starts at that same value.
   */
  private fun drawDarkFallback(canvas: Canvas, rect: RectF) {
    val gradient = LinearGradient(
      rect.left,
      rect.top,
      rect.right,
      rect.bottom,
      Color.rgb(10, 34, 24),
      Color.rgb(1, 12, 9),
      Shader.TileMode.CLAMP,
    )
    canvas.drawRect(rect, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = gradient })
    val contour = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(28, 120, 210, 111)
      style = Paint.Style.STROKE
      strokeWidth = 1.4f
    }
    for (i in 0 until 14) {
      val path = Path()
      val baseY = rect.top + 30f + i * 58f
      var x = rect.left - 20f
      while (x <= rect.right + 20f) {
        val y = sin(x / 100.0 + i * 0.7).toFloat() * 20f + baseY
        if (x == rect.left - 20f) path.moveTo(x, y) else path.lineTo(x, y)
        x += 16f
      }
      canvas.drawPath(path, contour)
    }
  }

  /**
   * Three concentric discs of radius 28 (translucent glow), 22 (white) and 15 (green).
   */
  private fun drawStartMarker(canvas: Canvas, x: Float, y: Float) {
    canvas.drawCircle(x, y, 28f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(60, 118, 255, 65) })
    canvas.drawCircle(x, y, 22f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
    canvas.drawCircle(x, y, 15f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = greenBright })
  }

  /**
   * Draws a dark disc with a green ring. Inside it, a white pole at x - 7 carries a 16×10 white
   * flag; two dark 8×5 cells at its top-left and bottom-right make a checker pattern.
   */
  private fun drawFinishMarker(canvas: Canvas, x: Float, y: Float) {
    canvas.drawCircle(x, y, 31f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 118, 255, 65) })
    canvas.drawCircle(x, y, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(6, 21, 15) })
    canvas.drawCircle(x, y, 24f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = greenBright
      style = Paint.Style.STROKE
      strokeWidth = 4f
    })
    canvas.drawLine(x - 7f, y - 12f, x - 7f, y + 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      strokeWidth = 3f
    })
    canvas.drawRect(x - 5f, y - 11f, x + 11f, y - 1f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
    val black = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(8, 15, 12) }
    canvas.drawRect(x - 5f, y - 11f, x + 3f, y - 6f, black)
    canvas.drawRect(x + 3f, y - 6f, x + 11f, y - 1f, black)
  }

  private fun drawStats(canvas: Canvas, data: StoryResultData) {
    val left = 42f
    val right = 1038f
    val gap = 14f
    // With 996 px of width and three 14 px gaps, each card is (996 - 42) / 4 = 238.5 px wide.
    val cardWidth = (right - left - gap * 3f) / 4f
    val top = 1283f
    val bottom = 1518f
    // The list position is passed as the icon index. 0 draws a pin, 1 a clock, 2 a gauge, and
    // anything else a mountain line, so reordering these entries also reorders the icons.
    val stats = listOf(
      data.distanceLabel to "DISTANZ",
      data.durationLabel to "ZEIT",
      data.speedLabel to "Ø TEMPO",
      normalizeElevation(data.elevationLabel) to "ANSTIEG",
    )
    stats.forEachIndexed { index, (value, label) ->
      val x = left + index * (cardWidth + gap)
      drawStatCard(canvas, RectF(x, top, x + cardWidth, bottom), value, label, index)
    }
  }

  private fun drawStatCard(canvas: Canvas, rect: RectF, value: String, label: String, icon: Int) {
    canvas.drawRoundRect(rect, 30f, 30f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(238, 4, 26, 18)
    })
    canvas.drawRoundRect(rect, 30f, 30f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.argb(145, 99, 217, 48)
      style = Paint.Style.STROKE
      strokeWidth = 2f
    })
    val center = rect.centerX()
    drawStatIcon(canvas, center, rect.top + 50f, icon)

    var valueSize = 48f
    val valuePaint = textPaint(textPrimary, valueSize, bold = true).apply {
      textAlign = Paint.Align.CENTER
    }
    // Shrinks the value by 1 px while it is wider than the card minus 20 px (218.5 px for these
    // cards), stopping at 34 px. Text still wider than that is drawn at 34 px.
    while (valuePaint.measureText(value) > rect.width() - 20f && valuePaint.textSize > 34f) {
      valuePaint.textSize -= 1f
    }
    canvas.drawText(value, center, rect.top + 145f, valuePaint)
    canvas.drawText(
      label,
      center,
      rect.top + 194f,
      textPaint(textSecondary, 24f, bold = false).apply { textAlign = Paint.Align.CENTER },
    )
  }

  private fun drawStatIcon(canvas: Canvas, cx: Float, cy: Float, icon: Int) {
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = greenBright
      style = Paint.Style.STROKE
      strokeWidth = 5f
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    when (icon) {
      0 -> {
        val path = Path()
        path.moveTo(cx, cy + 28f)
        path.cubicTo(cx - 25f, cy + 3f, cx - 25f, cy - 24f, cx, cy - 24f)
        path.cubicTo(cx + 25f, cy - 24f, cx + 25f, cy + 3f, cx, cy + 28f)
        canvas.drawPath(path, stroke)
        canvas.drawCircle(cx, cy - 7f, 7f, stroke)
      }
      1 -> {
        canvas.drawCircle(cx, cy, 24f, stroke)
        canvas.drawLine(cx, cy, cx, cy - 15f, stroke)
        canvas.drawLine(cx, cy, cx + 12f, cy + 6f, stroke)
      }
      2 -> {
        canvas.drawArc(RectF(cx - 27f, cy - 23f, cx + 27f, cy + 31f), 190f, 160f, false, stroke)
        canvas.drawLine(cx, cy + 7f, cx + 14f, cy - 8f, stroke)
        canvas.drawCircle(cx, cy + 7f, 4f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = greenBright })
      }
      else -> {
        val path = Path()
        path.moveTo(cx - 31f, cy + 20f)
        path.lineTo(cx - 9f, cy - 19f)
        path.lineTo(cx + 3f, cy + 1f)
        path.lineTo(cx + 14f, cy - 14f)
        path.lineTo(cx + 32f, cy + 20f)
        canvas.drawPath(path, stroke)
      }
    }
  }

  private fun drawFooter(canvas: Canvas, data: StoryResultData) {
    drawMountainSilhouettes(canvas)
    drawLeafMark(canvas, WIDTH / 2f, 1648f)
    canvas.drawText(
      "Deine Tour. Deine Community.",
      WIDTH / 2f,
      1740f,
      textPaint(textPrimary, 29f, bold = false).apply { textAlign = Paint.Align.CENTER },
    )
    // Uses the same status test as the badge, so the hashtags match the badge text.
    val tags = if (storyStatus(data) == "GEFAHREN") {
      "#talsaNo    #Fahrrad    #Tour"
    } else {
      "#talsaNo    #Fahrrad    #Recording"
    }
    canvas.drawText(
      tags,
      WIDTH / 2f,
      1804f,
      textPaint(greenBright, 29f, bold = true).apply { textAlign = Paint.Align.CENTER },
    )
  }

  /**
   * Draws a green glow first, then the far ridge, then the darker near ridge over it, then the
   * pines. This order makes the nearer shapes cover the farther ones. The near ridge reaches y
   * 1920, so it closes the canvas bottom.
   */
  private fun drawMountainSilhouettes(canvas: Canvas) {
    val mountainGlow = LinearGradient(
      0f,
      1510f,
      0f,
      1800f,
      intArrayOf(
        Color.argb(0, 80, 220, 45),
        Color.argb(90, 80, 220, 45),
        Color.argb(0, 80, 220, 45),
      ),
      floatArrayOf(0f, 0.46f, 1f),
      Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 1515f, WIDTH.toFloat(), 1835f, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = mountainGlow })

    val far = Path().apply {
      moveTo(0f, 1675f); lineTo(85f, 1628f); lineTo(150f, 1660f); lineTo(225f, 1594f); lineTo(300f, 1650f)
      lineTo(390f, 1585f); lineTo(470f, 1640f); lineTo(560f, 1570f); lineTo(650f, 1644f); lineTo(748f, 1588f)
      lineTo(825f, 1640f); lineTo(905f, 1598f); lineTo(995f, 1652f); lineTo(1080f, 1615f)
      lineTo(1080f, 1840f); lineTo(0f, 1840f); close()
    }
    canvas.drawPath(far, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(8, 31, 21) })

    val near = Path().apply {
      moveTo(0f, 1745f); lineTo(95f, 1682f); lineTo(160f, 1724f); lineTo(245f, 1668f); lineTo(340f, 1730f)
      lineTo(450f, 1678f); lineTo(550f, 1744f); lineTo(650f, 1688f); lineTo(750f, 1734f); lineTo(855f, 1673f)
      lineTo(950f, 1731f); lineTo(1080f, 1688f); lineTo(1080f, 1920f); lineTo(0f, 1920f); close()
    }
    canvas.drawPath(near, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(1, 12, 8) })

    val pinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 8, 6) }
    // Six pines, three at each edge. index % 3 staggers the bases at 1730, 1742 and 1754; index %
    // 2 alternates the heights between 75 and 100. For example, index 1 gets base 1742 and height
    // 100.
    listOf(24f, 54f, 88f, 1015f, 1045f, 1070f).forEachIndexed { index, x ->
      drawPine(canvas, x, 1730f + (index % 3) * 12f, 75f + (index % 2) * 25f, pinePaint)
    }
  }

  /**
   * Builds a symmetric three-tier outline whose widths scale with height. A 100 px pine is 68 px
   * wide at the base (±0.34·height).
   */
  private fun drawPine(canvas: Canvas, x: Float, baseY: Float, height: Float, paint: Paint) {
    val top = baseY - height
    val path = Path().apply {
      moveTo(x, top)
      lineTo(x - height * 0.18f, top + height * 0.35f)
      lineTo(x - height * 0.06f, top + height * 0.35f)
      lineTo(x - height * 0.26f, top + height * 0.62f)
      lineTo(x - height * 0.08f, top + height * 0.62f)
      lineTo(x - height * 0.34f, baseY)
      lineTo(x + height * 0.34f, baseY)
      lineTo(x + height * 0.08f, top + height * 0.62f)
      lineTo(x + height * 0.26f, top + height * 0.62f)
      lineTo(x + height * 0.06f, top + height * 0.35f)
      lineTo(x + height * 0.18f, top + height * 0.35f)
      close()
    }
    canvas.drawPath(path, paint)
  }

  /**
   * A stem plus three open cubic curves, stroked only and never filled.
   */
  private fun drawLeafMark(canvas: Canvas, cx: Float, cy: Float) {
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = greenBright
      style = Paint.Style.STROKE
      strokeWidth = 5f
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    canvas.drawLine(cx, cy + 23f, cx, cy - 4f, stroke)
    val left = Path().apply {
      moveTo(cx - 3f, cy + 2f)
      cubicTo(cx - 28f, cy - 1f, cx - 30f, cy + 22f, cx - 5f, cy + 22f)
    }
    val right = Path().apply {
      moveTo(cx + 3f, cy - 4f)
      cubicTo(cx + 26f, cy - 15f, cx + 33f, cy + 10f, cx + 6f, cy + 14f)
    }
    val top = Path().apply {
      moveTo(cx, cy - 2f)
      cubicTo(cx - 12f, cy - 27f, cx + 13f, cy - 36f, cx + 4f, cy - 8f)
    }
    canvas.drawPath(left, stroke)
    canvas.drawPath(right, stroke)
    canvas.drawPath(top, stroke)
  }

  // Picks the highest zoom level at which the whole track fits into the target area.
  private fun chooseZoom(points: List<GeoPoint>, targetWidth: Double, targetHeight: Double): Int {
    // Requires a non-empty list, since maxOf throws otherwise; drawMap only calls this with at
    // least two points. The extents are floored at 1 px. For example, a track spanning 0.1° of
    // longitude is about 4660 px wide at zoom 16 but 582.5 px at zoom 13, so 13 is chosen if the
    // height also fits. When nothing fits, the result is 3.
    for (zoom in 16 downTo 3) {
      val world = points.map { mercatorWorldPixels(it, zoom) }
      val w = (world.maxOf { it.first } - world.minOf { it.first }).coerceAtLeast(1.0)
      val h = (world.maxOf { it.second } - world.minOf { it.second }).coerceAtLeast(1.0)
      if (w <= targetWidth && h <= targetHeight) return zoom
    }
    return 3
  }

  // Web Mercator projection to world pixel coordinates for 256 px tiles.
  private fun mercatorWorldPixels(point: GeoPoint, zoom: Int): Pair<Double, Double> {
    // Clamping to the Web Mercator latitude limit keeps tan and 1/cos finite at the poles.
    val lat = point.lat.coerceIn(-85.05112878, 85.05112878)
    // zoom is at most 16 here, so 1 shl zoom stays well inside Int range.
    val scale = (1 shl zoom) * 256.0
    // At longitude 0 and latitude 0 both x and y equal scale / 2, because ln(0 + 1) is 0.
    val x = (point.lng + 180.0) / 360.0 * scale
    val latRad = lat * Math.PI / 180.0
    val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0 * scale
    return x to y
  }

  /**
   * Replaces "Hm" in any letter case with "m", collapses runs of whitespace and trims. For
   * example, "350  Hm" becomes "350 m".
   */
  private fun normalizeElevation(value: String): String {
    return value
      .replace("Hm", "m", ignoreCase = true)
      .replace(Regex("\\s+"), " ")
      .trim()
  }

  /**
   * Round caps and joins keep thick route strokes from forming spikes at sharp turns.
   */
  private fun routePaint(color: Int, width: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    style = Paint.Style.STROKE
    strokeWidth = width
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  /**
   * Returns a new Paint on each call, so callers can change textAlign or textSize without
   * affecting other text.
   */
  private fun textPaint(color: Int, size: Float, bold: Boolean): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    textSize = size
    typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
  }
}
