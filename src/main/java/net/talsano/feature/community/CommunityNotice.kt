/*
 * Pairs a notice text with one of four notice kinds.
 */
package net.talsano.feature.community

internal data class CommunityNotice(val text: String, val kind: CommunityNoticeKind)
