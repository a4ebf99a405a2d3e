/*
 * Single translation entry point that passes the German source text to AppI18n.text.
 */
package net.talsano.core.ui

fun tr(german: String): String = AppI18n.text(german)
