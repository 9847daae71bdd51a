/*
 * Every call builds a new TokenRequest and validator. The form starts with grant_type, then the
 * caller's parameters, then client_id.
 */
package dev.tellelio.client.request.token

import dev.tellelio.client.Client
import dev.tellelio.client.InternalClient
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json

/**
 * Posts the grant through [TokenRequest], validates the response with
 * [ExtensionGrantResponseValidator] and stores the tokens in the client's snapshot.
 */
internal class ExtensionGrantRequestImpl(
    private val client: InternalClient,
    private val httpClient: HttpClient,
    private val serializer: Json,
) : ExtensionGrantRequest {
    override suspend fun invoke(grantType: String, parameters: Map<String, String>): Client.Tokens {
        val response = TokenRequest(client, httpClient).invoke {
            append("grant_type", grantType)
            // append adds values, so a caller parameter with an existing name becomes a second
            // value rather than a replacement.
            parameters.forEach { (name, value) -> append(name, value) }
            append("client_id", client.options.clientId)
        }
        val tokens = ExtensionGrantResponseValidator(serializer, client).validate(response)
        // Stored only after validation passes, so a failing response leaves earlier tokens as they
        // were.
        client.contract.updateSnapshot { it.copy(tokens = tokens) }
        return tokens
    }
}
