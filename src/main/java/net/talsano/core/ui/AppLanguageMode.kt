/*
 * Language choice whose storageValue is persisted; fromStorage maps null or unknown strings to
 * SYSTEM.
 */
package net.talsano.core.ui

enum class AppLanguageMode(val storageValue: String) {
    SYSTEM("system"),
    GERMAN("de"),
    ENGLISH("en"),
    ;

    companion object {
        fun fromStorage(value: String?): AppLanguageMode = entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
