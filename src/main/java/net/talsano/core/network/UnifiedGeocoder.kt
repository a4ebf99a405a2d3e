package net.talsano.core.network

import android.content.Context
import java.util.Locale

/**
 * An explicit "de" or "en" wins; otherwise German devices get "de" and all others "en".
 */
internal fun selectedLanguageTag(context: Context): String {
    val stored = context.applicationContext.getSharedPreferences("talsano_appearance", Context.MODE_PRIVATE).getString("language_mode", "system")
    return when (stored) {
        "de" -> "de"
        "en" -> "en"
        else -> if (Locale.getDefault().language.equals("de", ignoreCase = true)) "de" else "en"
    }
}
