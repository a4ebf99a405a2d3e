// Stand-in for the app's server: app bootstrap, blog, public and personal notifications, beta issue reports.
package net.talsano.backend

import com.google.gson.JsonObject

internal fun BackendStandIn.newsRoutes() {
    on("GET", "api/v2/app/bootstrap") {
        val map = seed.o("map")!!
        ok(obj(
            "api" to obj("version" to 2, "minimum_app_version" to "2.0.0"),
            "app" to obj("name" to "talsaNo", "features" to mapOf("community" to true, "blog" to true, "planner" to true, "live_map" to true,
                "recordings" to true, "beta_feedback" to true)),
            "map" to obj("center" to map.o("center"), "zoom" to map.d("zoom"), "poi_limit" to 1500, "tile" to map.o("tile")),
            "permissions" to obj("registration" to true, "anonymous_poi" to false, "public_tours_default" to false),
            "endpoints" to listOf("app/bootstrap", "map/pois", "planner/route", "community/feed", "blog").associateWith { "${baseUrl}api/v2/$it" },
        ))
    }

    on("GET", "api/v2/blog") { c ->
        val category = c.query["category"]?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val list = seed.list("blog_posts").filter { category == null || it.s("category")?.lowercase() == category }.sortedByDescending { it.s("published_at") }
        paged(c, list, 20) { slice, page -> obj("posts" to slice, "total" to list.size, "page" to page) }
    }
    on("GET", "api/v2/blog/{slug}") { c ->
        ok(seed.list("blog_posts").firstOrNull { it.s("slug") == c.params[0] || it.s("id") == c.params[0] } ?: notFound("Beitrag"))
    }

    on("GET", "api/v2/notifications") { ok(obj("items" to publicItems())) }
    on("GET", "api/v2/profile/notifications") { c ->
        val m = c.member()
        val own = notifications.filter { it.l("user_id") == m.id }.reversed().map { it.deepCopy().apply { addProperty("is_unread", it.s("read_at") == null) } }
        val unread = own.filter { it.b("is_unread") == true }
        val public = publicItems()
        ok(obj("items" to own, "recent_unread" to unread.take(5), "unread_count" to unread.size,
            "public_items" to public, "recent_public" to public.take(3), "public_count" to public.size))
    }
    on("POST", "api/v2/profile/notifications/read-all") { c ->
        val m = c.member()
        val at = now()
        notifications.filter { it.l("user_id") == m.id && it.s("read_at") == null }.forEach { it.addProperty("read_at", at) }
        ok(obj("read" to true), "Alle Benachrichtigungen wurden als gelesen markiert.")
    }

    /** Multipart: text fields (summary required, e.g. type/details/diagnostics) and an optional screenshot file part. */
    on("POST", "api/v2/app/beta-issue") { c ->
        val parts = c.parts()
        val fields = parts.filter { it.filename == null }.associate { it.name to it.text }
        val shot = parts.firstOrNull { it.filename != null && it.bytes.isNotEmpty() }
        invalid(err(fields["summary"].isNullOrBlank() && fields["title"].isNullOrBlank(), "summary", "Bitte beschreibe das Problem kurz."))
        val id = nextId()
        val url = shot?.let {
            files["uploads/beta/issue-$id.jpg"] = Upload(it.type ?: "image/jpeg", it.bytes)
            "${baseUrl}uploads/beta/issue-$id.jpg"
        }
        betaIssues += obj("id" to id, "user_id" to runCatching { c.viewer?.id }.getOrNull(), "fields" to fields, "screenshot_url" to url,
            "screenshot_bytes" to (shot?.bytes?.size ?: 0), "created_at" to now())
        ok(obj("id" to id, "screenshot_url" to url), "Danke! Ticket #$id wurde angelegt.", 201)
    }
}

private fun BackendStandIn.publicItems(): List<JsonObject> = notifications.filter { it.l("user_id") == null }.reversed()
