package net.talsano.core.network

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque

object BetaDiagnostics {
    private val lock = Any()
    private val entries = ArrayDeque<String>(MAX_ENTRIES)

    fun event(area: String, message: String) {
        // The area is capped at 32 characters and the message at 360, applied after masking.
        val safeArea = area.sanitize().take(32).ifBlank { "APP" }
        val safeMessage = message.sanitize().take(360)
        val line = "${DateTimeFormatter.ISO_INSTANT.format(Instant.now())} [$safeArea] $safeMessage"
        synchronized(lock) {
            // The oldest lines are dropped first, so at most MAX_ENTRIES (80) lines are kept.
            while (entries.size >= MAX_ENTRIES) {
                entries.removeFirst()
            }
            entries.addLast(line)
        }
    }

    fun snapshot(maxEntries: Int = 60): String {
        // Out-of-range requests are clamped. For example, 0 returns only the newest line, and 500
        // returns at most 80.
        val bounded = maxEntries.coerceIn(1, MAX_ENTRIES)
        synchronized(lock) {
            return entries.toList().takeLast(bounded).joinToString(separator = "\n")
        }
    }

    // Flattens whitespace and masks credentials and e-mail values before they are stored.
    private fun String.sanitize(): String {
        var value = replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim()
        // Masks the keyword and the value after it, so "password: x1" becomes
        // "password=<redacted>" and "Authorization: Bearer x1" becomes "Authorization=<redacted>".
        value = value.replace(Regex("""(?i)(authorization|bearer|access[_-]?token|refresh[_-]?token|password|passwd)\s*[:=]?\s*(?:bearer\s+)?[^\s,;]+"""), "$1=<redacted>")
        value = value.replace(Regex("""(?i)(email)\s*[:=]\s*[^\s,;]+"""), "$1=<redacted>")
        return value
    }

    private const val MAX_ENTRIES = 80
}
