/*
 * Application subclass that initializes AppI18n with itself during onCreate.
 */
package net.talsano.app.v2

import android.app.Application
import net.talsano.core.ui.AppI18n

internal class TalsaNoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppI18n.initialize(this)
    }
}
