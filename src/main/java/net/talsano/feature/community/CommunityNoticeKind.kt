/*
 * The four levels a community notice can carry, from information to error.
 */
package net.talsano.feature.community

internal enum class CommunityNoticeKind { INFO, SUCCESS, WARNING, ERROR }
