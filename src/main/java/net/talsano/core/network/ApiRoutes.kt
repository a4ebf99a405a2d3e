/*
 * Holds relative endpoint paths as compile-time constants, all under the same versioned prefix.
 */
package net.talsano.core.network

object ApiRoutes {
    const val BASE = "api/v2/"

    /**
     * Each route repeats the BASE prefix literally rather than building on it, so a version change
     * touches every constant.
     */
    const val BOOTSTRAP = "api/v2/app/bootstrap"
    const val AUTH_LOGIN = "api/v2/auth/login"
    const val AUTH_REGISTER = "api/v2/auth/register"
    const val AUTH_TWO_FACTOR = "api/v2/auth/2fa"
    const val PLANNER_CONFIG = "api/v2/planner/config"
    const val ROUTE_PLAN = "api/v2/planner/route"
    const val POIS = "api/v2/map/pois"
    const val POI_CATEGORIES = "api/v2/map/poi-categories"
    const val ROUTES = "api/v2/routes"
    const val RECORDINGS = "api/v2/recordings"
    const val BLOG = "api/v2/blog"
    const val COMMUNITY = "api/v2/community/feed"
    const val PROFILE = "api/v2/profile/me"
    const val NOTIFICATIONS = "api/v2/profile/notifications"
}
