/*
 * Carries an unusable response; with no message given, the cause's message is used.
 */
package dev.tellelio.client.request

/**
 * A response that could not be used; [reason] tells why.
 */
class ResponseException(
    message: String? = null,
    cause: Throwable? = null,
    val reason: Reason,
) : Exception(message ?: cause?.message, cause) {
    enum class Reason { HttpError, InvalidResponse }
}
