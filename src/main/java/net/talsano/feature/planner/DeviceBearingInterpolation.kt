package net.talsano.feature.planner

import net.talsano.core.ui.normalizeDegrees
import net.talsano.core.ui.normalizeSignedDegrees

/**
 * Moves [from] toward [to] by [factor] the shorter way round; 350° to 10° at 0.5 gives 0°.
 */
internal fun interpolateBearing(from: Float, to: Float, factor: Float): Float =
    normalizeDegrees(from + normalizeSignedDegrees(to - from) * factor)
