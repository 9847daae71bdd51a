/*
 * Decodes an error reply from the token endpoint; each field defaults to null when absent, and
 * unknown JSON keys are ignored.
 */
package dev.tellelio.client.request.token

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class TokenErrorResponse(
    val error: String? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    @SerialName("error_uri") val errorUri: String? = null
)
