/*
 * Animates the pager one page back from its current page.
 */
package net.talsano.feature.map

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousPhoto(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
