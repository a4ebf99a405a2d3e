package net.talsano.feature.community

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * German age of a server timestamp (ISO with offset, or local "yyyy-MM-dd HH:mm:ss"), for tr().
 * A missing or unreadable time reads "kürzlich"; from a week on the date is shown.
 */
internal fun relativeCommunityTime(createdAt: String?): String {
    val raw = createdAt?.trim().orEmpty()
    val time = runCatching { OffsetDateTime.parse(raw).toInstant() }
        .recoverCatching { LocalDateTime.parse(raw.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant() }
        .getOrNull() ?: return "kürzlich"
    // A time slightly in the future (clock skew) counts as now.
    val minutes = Duration.between(time, Instant.now()).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "gerade eben"
        minutes < 60 -> "vor $minutes Min."
        minutes < 24 * 60 -> "vor ${minutes / 60} Std."
        minutes < 2 * 24 * 60 -> "vor 1 Tag"
        minutes < 7 * 24 * 60 -> "vor ${minutes / (24 * 60)} Tagen"
        else -> DateTimeFormatter.ofPattern("dd.MM.yyyy").format(time.atZone(ZoneId.systemDefault()))
    }
}
