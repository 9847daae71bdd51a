/*
 * Submits a form to the client's token endpoint and turns the reply into a TokenResponse or an
 * exception. The caller's builder fills the form first, then the configured extra parameters are
 * appended, and the call runs on the IO dispatcher. Transport failures become RequestException,
 * unreadable bodies become ResponseException, and error bodies carrying an error code become
 * OAuthResponseException. Cancellation passes through unchanged.
 */
package dev.tellelio.client.request.token

import dev.tellelio.client.Client
import dev.tellelio.client.request.OAuthResponseException
import dev.tellelio.client.request.RequestException
import dev.tellelio.client.request.ResponseException
import dev.tellelio.internal.ioDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.http.ParametersBuilder
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

internal class TokenRequest(
    private val client: Client,
    private val httpClient: HttpClient,
) {
    suspend operator fun invoke(builder: ParametersBuilder.() -> Unit): TokenResponse {
        val parameters = ParametersBuilder().apply {
            builder()
            // These are appended after the caller's parameters, so a configured name the builder
            // already set fails with IllegalArgumentException before any request is sent.
            appendAdditionalParameters(client.options.additionalTokenRequestParameters)
        }.build()

        val response = try {
            withContext(ioDispatcher) {
                httpClient.submitForm(
                    url = client.metadata.tokenEndpoint,
                    formParameters = parameters,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw RequestException(e, RequestException.Reason.HttpError)
        }

        if (response.status.isSuccess()) {
            val tokenResponse = try {
                response.body<TokenResponse>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ResponseException(cause = e, reason = ResponseException.Reason.HttpError)
            }
            // Only an exact, case-sensitive "Bearer" token type is accepted; any other value ends
            // in a ResponseException with reason InvalidResponse.
            require(tokenResponse.tokenType == "Bearer") {
                throw ResponseException("token type must be \"Bearer\" in token response", reason = ResponseException.Reason.InvalidResponse)
            }
            return tokenResponse
        } else {
            val error = try {
                response.body<TokenErrorResponse>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ResponseException(cause = e, reason = ResponseException.Reason.HttpError)
            }
            // A 400 reply with an error field yields an OAuthResponseException carrying status
            // 400. A reply without that field, such as a bare 500, falls back to a plain
            // ResponseException.
            return error.error?.let {
                throw OAuthResponseException(it, error.errorDescription, error.errorUri, response.status.value)
            } ?: throw ResponseException("error status code ${response.status.value} received from token endpoint", reason = ResponseException.Reason.HttpError)
        }
    }
}
