/*
 * A flow resolves one redirect URI for its state before the browser opens, and releases it when
 * the flow ends.
 */
package dev.tellelio.client.request.flow

/**
 * Resolves the redirect URI that a flow sends with its state, and releases it once the flow ends.
 */
internal interface RedirectUriHandler {
    suspend fun resolve(requestRedirectUri: String, state: String, purpose: Purpose): String

    suspend fun release(state: String)

    enum class Purpose { Authorization, EndSession }
}
