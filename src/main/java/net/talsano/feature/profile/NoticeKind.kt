package net.talsano.feature.profile

/**
 * Tone of a UiNotice; the screen colours the notice by it.
 */
internal enum class NoticeKind { INFO, SUCCESS, WARNING, ERROR }
