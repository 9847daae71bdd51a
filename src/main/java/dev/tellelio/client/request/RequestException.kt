/*
 * Wraps a failure that happened before any response, keeping the cause's message.
 */
package dev.tellelio.client.request

/**
 * A request that got no response; [reason] tells why.
 */
class RequestException(cause: Throwable, val reason: Reason) : Exception(cause.message, cause) {
    enum class Reason { HttpError }
}
