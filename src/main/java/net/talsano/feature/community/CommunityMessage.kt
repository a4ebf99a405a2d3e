package net.talsano.feature.community

import net.talsano.core.network.toApiFailure

/**
 * The text a community notice shows for a failed call: the server's message from the error body,
 * the throwable's own message when it is no HTTP error, else fallback.
 */
internal fun Throwable.communityMessage(fallback: String): String = toApiFailure(fallback).message

// Same JVM signature as the extension above, so it needs its own JVM name.
@JvmName("communityMessageOf")
internal fun communityMessage(throwable: Throwable, fallback: String): String = throwable.communityMessage(fallback)
