/*
 * Adapts the shared token response validation to extension grants: a response must carry an ID
 * token, which is then decoded, and the nonce check does nothing.
 */
package dev.tellelio.client.request.token

import dev.tellelio.client.Client
import dev.tellelio.client.InternalClient
import kotlinx.serialization.json.Json

class ExtensionGrantResponseValidator(
    serializer: Json,
    client: InternalClient
) : TokenResponseValidator<Client.Tokens.IdToken>(
    serializer = serializer,
    client = client
) {
    override fun getIdToken(response: TokenResponse): Client.Tokens.IdToken {
        // A missing ID token throws IllegalArgumentException before any decoding is attempted.
        return requireNotNull(response.idToken) { "ID Token is null" }.decodeIdToken()
    }

    override suspend fun validateIdTokenNonce(idToken: Client.Tokens.IdToken) {
        // Nonce validation is skipped for extension grants
    }
}
