package dev.tellelio.client.request.token

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * A successful token endpoint response; unknown keys are ignored.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("id_token") val idToken: String? = null
)
