/*
 * Holds one page of BlogPost items with a total; defaults are an empty list, total 0 and page 1.
 */
package net.talsano.core.model

data class BlogPage(
    val posts: List<BlogPost> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
)
