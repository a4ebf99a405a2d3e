package net.talsano.feature.profile

/**
 * Pairs a message text with its NoticeKind.
 */
internal data class UiNotice(val text: String, val kind: NoticeKind)
