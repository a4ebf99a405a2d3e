/*
 * Converts any throwable into an ApiFailure, parsing the JSON error body of Retrofit HTTP errors
 * for a message, field errors and verification data. Anything unreadable yields just the fallback
 * message.
 */
package net.talsano.core.network

import com.google.gson.JsonParser
import retrofit2.HttpException

fun Throwable.toApiFailure(fallback: String): ApiFailure {
    if (this !is HttpException) {
        return ApiFailure(message.orEmpty().ifBlank { fallback })
    }

    // The error body is read inside runCatching so a read failure becomes an empty body rather
    // than an exception.
    val rawBody = runCatching {
        response()?.errorBody()?.string()
    }.getOrNull().orEmpty()
    if (rawBody.isBlank()) {
        return ApiFailure(fallback)
    }

    return runCatching {
        val root = JsonParser.parseString(rawBody).asJsonObject
        val message = root.get("message")
            ?.takeUnless { it.isJsonNull }
            ?.asString
            ?.trim()
            .orEmpty()
            .ifBlank { fallback }

        // Field errors may arrive either as a single value or as a list; only the first entry is kept.
        val errors = linkedMapOf<String, String>()
        // For example {"errors":{"email":["taken","invalid"]}} gives fieldErrors email=taken;
        // blank values and nested objects are dropped.
        root.get("errors")?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { entry ->
            val value = entry.value
            val text = when {
                value.isJsonArray -> value.asJsonArray.firstOrNull()?.asString
                value.isJsonPrimitive -> value.asString
                else -> null
            }
            if (!text.isNullOrBlank()) {
                errors[entry.key] = text
            }
        }

        val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        // Missing data or missing keys leave both flags false.
        val requiresVerification = data?.get("requires_email_verification")?.asBoolean ?: false
        val canResend = data?.get("can_resend_verification")?.asBoolean ?: false
        val email = data?.get("email")?.takeUnless { it.isJsonNull }?.asString

        ApiFailure(
            message = message,
            fieldErrors = errors,
            requiresEmailVerification = requiresVerification,
            canResendVerification = canResend,
            email = email
        )
    }.getOrElse {
        // Any parse failure, such as a non-object root, discards partial results and returns only
        // the fallback.
        ApiFailure(fallback)
    }
}
