/*
 * Describes one step with distance, duration, type code, instruction, optional name and exit
 * number.
 */
package net.talsano.core.model

data class RouteStep(
    val distance: Double = 0.0,
    val duration: Double = 0.0,
    val type: Int = 0,
    val instruction: String = "",
    val name: String? = null,
    val way_points: List<Int> = emptyList(),
    val exit_number: Int? = null
)
