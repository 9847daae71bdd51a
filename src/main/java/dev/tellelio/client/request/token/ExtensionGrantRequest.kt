package dev.tellelio.client.request.token

import dev.tellelio.client.Client

/**
 * Requests tokens from the token endpoint using an extension grant, identified by [grantType]
 * and sent together with the given [parameters].
 */
interface ExtensionGrantRequest {
    /**
     * The result is nullable, so callers must handle a call that yields no tokens.
     */
    suspend operator fun invoke(grantType: String, parameters: Map<String, String>): Client.Tokens?
}
