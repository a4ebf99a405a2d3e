package net.talsano.feature.profile

import java.util.concurrent.CancellationException
import net.talsano.core.network.toApiFailure

/**
 * True when the failure comes from the calling coroutine being cancelled, as when its composition
 * is left, directly or as the cause of another error.
 */
internal fun isCompositionLifecycleCancellation(t: Throwable): Boolean =
    generateSequence(t) { it.cause.takeIf { cause -> cause !== it } }.any { it is CancellationException }

/**
 * The text to show for a failed request: the server's message for HTTP errors, else the error's
 * own message, else fallback.
 */
internal fun Throwable.uiMessage(fallback: String): String = toApiFailure(fallback).message

// Same JVM signature as the extension above, so it needs its own JVM name.
@JvmName("uiMessageOf")
internal fun uiMessage(t: Throwable, fallback: String): String = t.uiMessage(fallback)
