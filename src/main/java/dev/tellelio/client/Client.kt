/*
 * Public face of a registered client: the options and endpoints it was registered with, an
 * extension grant, and sign-in and sign-out through the browser. Tokens is serializable because it
 * is stored in the snapshot.
 */
package dev.tellelio.client

import dev.tellelio.client.request.token.ExtensionGrantRequest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/** A client registered with a Tellelio under a key. */
interface Client {
    val options: Options
    val metadata: Metadata

    /**
     * Posts a grant of any type to the token endpoint and stores the validated tokens, as
     * ExtensionGrantRequestImpl does.
     */
    val extensionGrantRequest: ExtensionGrantRequest

    /** Signs in through the system browser and returns the stored tokens. */
    suspend fun signIn(): Tokens

    /** Ends the session through the system browser and clears the tokens. */
    suspend fun signOut()

    /** [additionalTokenRequestParameters] go with every token request. */
    data class Options(
        val clientId: String,
        val scope: String = "openid",
        val additionalTokenRequestParameters: Map<String, String> = emptyMap(),
    )

    /** The provider's endpoints. */
    data class Metadata(
        val authorizationEndpoint: String,
        val tokenEndpoint: String,
        val endSessionEndpoint: String,
    )

    /** [rawIdToken] is the ID token as issued, [idToken] its claims. */
    @Serializable
    data class Tokens(
        val accessToken: String,
        val idToken: IdToken? = null,
        val rawIdToken: String? = null,
    ) {
        // Unknown keys are ignored, so only sub and nonce survive decoding the JWT payload. A
        // payload without nonce decodes it as null.
        @Serializable
        @JsonIgnoreUnknownKeys
        data class IdToken(
            val sub: String,
            val nonce: String? = null,
        )
    }
}
