package net.talsano.feature.planner

private enum class GuidanceLocationMode {
    PRECISE,
    CRUISE,
    ECO,
}
