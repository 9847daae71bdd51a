/*
 * Requires an ID token, then compares its nonce with the flow's.
 */
package dev.tellelio.client.request.token

import dev.tellelio.client.Client
import dev.tellelio.client.InternalClient
import dev.tellelio.client.request.ResponseException
import kotlinx.serialization.json.Json

/**
 * The ID token is required, and its nonce must be the one of the client's current flow.
 */
internal class AuthorizationCodeResponseValidator(
    serializer: Json,
    client: InternalClient
) : TokenResponseValidator<Client.Tokens.IdToken>(
    serializer = serializer,
    client = client
) {
    override fun getIdToken(response: TokenResponse): Client.Tokens.IdToken {
        // With no id_token in the response, requireNotNull throws IllegalArgumentException "ID
        // Token is null".
        return requireNotNull(response.idToken) { "ID Token is null" }.decodeIdToken()
    }

    override suspend fun validateIdTokenNonce(idToken: Client.Tokens.IdToken) {
        // The flow's nonce is read from the snapshot, so this runs before run's cleanup. For
        // example, flow nonce "n1" and token nonce "n" fail with InvalidResponse.
        if (idToken.nonce != client.contract.currentSnapshot().ephemeralFlowState?.nonce) {
            throw ResponseException("ID Token nonce does not match", reason = ResponseException.Reason.InvalidResponse)
        }
    }
}
