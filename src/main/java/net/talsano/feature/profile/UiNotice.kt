package net.talsano.feature.profile

/**
 * Pairs a message text with its NoticeKind. It is visible only within this file.
 */
private data class UiNotice(val text: String, val kind: NoticeKind)
