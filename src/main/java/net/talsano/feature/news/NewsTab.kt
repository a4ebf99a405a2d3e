/*
 * Declares two tabs, with BLOG at ordinal 0 and NOTIFICATIONS at ordinal 1.
 */
package net.talsano.feature.news

enum class NewsTab { BLOG, NOTIFICATIONS }
