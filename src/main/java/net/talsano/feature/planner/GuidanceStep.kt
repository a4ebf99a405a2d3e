/*
 * One guidance step with a type code, instruction text, optional name and exit.
 */
package net.talsano.feature.planner

data class GuidanceStep(
    val type: Int,
    val instruction: String,
    val name: String?,
    val startIndex: Int,
    val endIndex: Int,
    val exitNumber: Int? = null,
)
