package net.talsano.feature.news

import androidx.compose.runtime.Composable
import net.talsano.core.network.TalsaNoApi

@Composable
internal fun NewsScreen(api: TalsaNoApi) {
}
