package dev.tellelio.client.request

/**
 * An OAuth error response; [statusCode] is null where the error came with a redirect.
 */
class OAuthResponseException(
    val error: String,
    val errorDescription: String?,
    val errorUri: String?,
    val statusCode: Int?,
) : Exception(listOfNotNull(error, errorDescription).joinToString(": "))
