/*
 * Generic response wrapper: a success flag plus optional message, typed payload, pagination and
 * untyped errors.
 */
package net.talsano.core.model

data class ApiEnvelope<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null,
    val pagination: Pagination? = null,
    val errors: Any? = null
)
