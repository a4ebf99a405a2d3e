/*
 * Theme choice; fromStorage turns null or unknown stored strings into SYSTEM.
 */
package net.talsano.core.ui

enum class AppThemeMode(val storageValue: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    ;

    companion object {
        fun fromStorage(value: String?): AppThemeMode = entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
