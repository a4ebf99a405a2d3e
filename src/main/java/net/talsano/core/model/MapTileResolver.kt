/*
 * Turns an optional tile configuration into concrete raster tile URLs. Each blank field is filled
 * first from a preset and then from OpenStreetMap defaults. Preset names are matched after
 * trimming and lowercasing, and unknown or absent presets use the {s} OpenStreetMap template with
 * subdomains a, b and c. The subdomain string is split by parseTileSubdomains, and each resulting
 * subdomain is substituted into the {s} placeholder.
 */
package net.talsano.core.model

fun TileConfig?.resolveRasterTiles(): ResolvedRasterTiles {
  val defaultFallbackUrl = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
  val defaultAttribution = "© OpenStreetMap contributors"
  val presetKey = this?.preset?.trim()?.lowercase()

  val presetDefaults: Triple<String, String, String> = when (presetKey) {
    "carto_light", "openfreemap_light" -> Triple(
      "https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png",
      defaultAttribution,
      "abc",
    )
    "carto_dark", "openfreemap_dark" -> Triple(
      "https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png",
      defaultAttribution,
      "abc",
    )
    "wikimedia" -> Triple(
      "https://maps.wikimedia.org/osm-intl/{z}/{x}/{y}.png",
      defaultAttribution,
      "",
    )
    else -> Triple(
      "https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png",
      defaultAttribution,
      "abc",
    )
  }

  val configuredUrl = this?.url?.trim().orEmpty()
  val rawUrl = configuredUrl.ifBlank { presetDefaults.first }
  val safeUrl = if (rawUrl.startsWith("https://", ignoreCase = true)) rawUrl else defaultFallbackUrl

  val attribution = this?.attribution?.trim().orEmpty().ifBlank { presetDefaults.second }
  val subdomainRaw = this?.subdomains?.trim().orEmpty().ifBlank { presetDefaults.third }
  val subdomains = parseTileSubdomains(subdomainRaw)
  val resolvedSubdomains = if (subdomains.isEmpty()) listOf("a") else subdomains

  val cleaned = safeUrl.replace("{r}", "")
  val urls = if (cleaned.contains("{s}")) {
    resolvedSubdomains.map { sub -> cleaned.replace("{s}", sub) }.distinct()
  } else {
    listOf(cleaned)
  }
  val safeUrls = urls.ifEmpty { listOf(defaultFallbackUrl) }

  val safeAttribution = attribution.ifBlank { defaultAttribution }
  // A configured max_zoom is clamped to 1..22, so 25 becomes 22; an absent value gives 19.
  val maxZoom = this?.max_zoom?.coerceIn(1, 22) ?: 19

  return ResolvedRasterTiles(
    urls = safeUrls,
    attribution = safeAttribution,
    maxZoom = maxZoom,
  )
}

// Delimited list of subdomains, or otherwise one subdomain per character (e.g. "abc").
private fun parseTileSubdomains(value: String): List<String> {
  if (value.isBlank()) return emptyList()
  // A comma, semicolon or space switches to delimited mode, so "a, b" gives a and b rather than
  // single characters.
  val hasDelimiter = value.any { it == ',' || it == ';' || it == ' ' }
  if (hasDelimiter) {
    return value.split(',', ';', ' ')
      .map { it.trim() }
      .filter { it.isNotBlank() }
  }
  return value.map { it.toString() }
}
