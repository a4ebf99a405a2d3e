/*
 * Animates the pager one page forward from its current page.
 */
package net.talsano.feature.map

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPhoto(pagerState: PagerState) {
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
