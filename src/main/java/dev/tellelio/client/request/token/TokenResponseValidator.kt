/*
 * validate calls getIdToken, then validateIdTokenNonce, in that order. It then builds Tokens from
 * the access token, the decoded claims and the raw ID token. A subclass picks a nullable T when
 * the ID token may be absent.
 */
package dev.tellelio.client.request.token

import dev.tellelio.client.Client
import dev.tellelio.client.InternalClient
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

/**
 * Turns a token response into [Client.Tokens], reading its ID token as [T] and checking its nonce.
 */
abstract class TokenResponseValidator<T : Client.Tokens.IdToken?>(
    protected val serializer: Json,
    protected val client: InternalClient
) {
    abstract fun getIdToken(response: TokenResponse): T

    abstract suspend fun validateIdTokenNonce(idToken: T)

    suspend fun validate(response: TokenResponse): Client.Tokens {
        val idToken = getIdToken(response)
        validateIdTokenNonce(idToken)
        return Client.Tokens(response.accessToken, idToken, response.idToken)
    }

    /** Reads a JWT's payload, its second part in unpadded base64url, with [serializer]. */
    protected fun String.decodeIdToken(): Client.Tokens.IdToken {
        // Takes the part after the first dot, with or without padding. A token with no dot has no
        // second part, and the index throws.
        val payload = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(split('.')[1])
        // The payload bytes are read as UTF-8 and decoded into IdToken, dropping other claims.
        return serializer.decodeFromString(payload.decodeToString())
    }
}
