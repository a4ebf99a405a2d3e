package net.talsano.core.model

/**
 * One blog post, addressed by its slug. The list (BlogPage) shows title and excerpt; content is
 * read when a single post is opened.
 */
data class BlogPost(
    val slug: String = "",
    val title: String = "",
    val excerpt: String? = null,
    val content: String? = null,
    val published_at: String? = null,
)
