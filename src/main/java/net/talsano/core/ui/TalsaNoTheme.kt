/*
 * Gives every screen below it both the colour scheme and the scaled density at once. It does this
 * by overriding LocalDensity first and then applying one of two fixed Material schemes.
 */
package net.talsano.core.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Only primary, secondary and tertiary are set; every other colour role keeps the Material default
 * of its scheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2E7D32),
    secondary = Color(0xFF1565C0),
    tertiary = Color(0xFFF57C00),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF81C784),
    secondary = Color(0xFF90CAF9),
    tertiary = Color(0xFFFFB74D),
)

/**
 * Light or dark colours per themeMode (SYSTEM follows the device); uiSize scales every dp and sp.
 */
@Composable
fun TalsaNoTheme(themeMode: AppThemeMode, uiSize: AppUiSize, content: @Composable () -> Unit) {
    // The when is exhaustive over the three modes, so adding a mode breaks compilation here until
    // it is handled.
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val density = LocalDensity.current
    // Only density is multiplied, and fontScale passes through. Because sp converts through
    // density times fontScale, text scales too: density 2.75 with scale 1.2 gives 3.3 px per dp.
    CompositionLocalProvider(
        LocalDensity provides Density(density.density * uiSize.scale, density.fontScale),
    ) {
        MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
    }
}
