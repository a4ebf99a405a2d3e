package net.talsano.core.ui

fun normalizeDegrees(value: Float): Float {
    // Kotlin's % keeps the sign of the dividend, so adding 360 first turns -90 into 270.
    return (value % 360f + 360f) % 360f
}

fun normalizeSignedDegrees(value: Float): Float {
    val normalized = normalizeDegrees(value)
    return if (normalized > 180f) normalized - 360f else normalized
}
