/*
 * Both browser flows go through run. It stores a fresh state in the client's snapshot, sends the
 * browser to the endpoint and suspends until someone else records a result for that state. Sign-in
 * then exchanges the returned code at the token endpoint and checks the ID token's nonce before
 * storing the tokens; sign-out only clears them. Every run releases its redirect URI and clears
 * its own flow state on any exit.
 */
package dev.tellelio.client.request.flow

import dev.tellelio.client.Client
import dev.tellelio.client.InternalClient
import dev.tellelio.client.request.OAuthResponseException
import dev.tellelio.client.request.ResponseException
import dev.tellelio.client.request.token.AuthorizationCodeResponseValidator
import dev.tellelio.client.request.token.TokenRequest
import dev.tellelio.client.snapshot.Snapshot
import dev.tellelio.desktop.JvmRedirectUriHandler
import io.ktor.client.HttpClient
import io.ktor.http.ParametersBuilder
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Sign-in (authorization code) and sign-out (end session) through the system browser.
 */
internal class AuthFlow(
    private val client: InternalClient,
    private val redirectUriHandler: JvmRedirectUriHandler,
    private val httpClient: HttpClient,
    private val serializer: Json,
) {
    private val contract = client.contract

    suspend fun signIn(): Client.Tokens {
        // A new random nonce for each sign-in. run stores it in the flow state so that
        // AuthorizationCodeResponseValidator can compare the ID token's nonce with it.
        val nonce = UUID.randomUUID().toString()
        return run(RedirectUriHandler.Purpose.Authorization, client.metadata.authorizationEndpoint, nonce, { redirectUri, state ->
            append("response_type", "code")
            append("client_id", client.options.clientId)
            append("redirect_uri", redirectUri)
            append("scope", client.options.scope)
            append("state", state)
            append("nonce", nonce)
        }) { response, redirectUri ->
            val code = response.parameters["code"]
                ?: throw ResponseException("no code in the redirect", reason = ResponseException.Reason.InvalidResponse)
            // Sends the same redirect_uri as the authorization request, since the code grant
            // requires the two to match.
            val tokenResponse = TokenRequest(client, httpClient).invoke {
                append("grant_type", "authorization_code")
                append("code", code)
                append("redirect_uri", redirectUri)
                append("client_id", client.options.clientId)
            }
            // Validated while the flow's nonce is still in the snapshot.
            val tokens = AuthorizationCodeResponseValidator(serializer, client).validate(tokenResponse)
            // Stored inside onResponse, before run's finally clears the flow state.
            contract.updateSnapshot { it.copy(tokens = tokens) }
            tokens
        }
    }

    suspend fun signOut() {
        // Read before the flow starts. Without a raw ID token, no id_token_hint is sent.
        val idToken = contract.currentSnapshot().tokens?.rawIdToken
        run(RedirectUriHandler.Purpose.EndSession, client.metadata.endSessionEndpoint, null, { redirectUri, state ->
            idToken?.let { append("id_token_hint", it) }
            append("post_logout_redirect_uri", redirectUri)
            append("state", state)
        }) { _, _ -> }
        // Reached only when run returns normally. An error redirect, a cancel or a timeout throws
        // first and leaves the tokens in place.
        contract.updateSnapshot { it.copy(tokens = null) }
    }

    /**
     * Keeps a new flow state in the snapshot, opens [endpoint] with [query] in the browser, waits
     * for the result recorded for that state, and hands a redirect without an error to [onResponse].
     */
    private suspend fun <T> run(
        purpose: RedirectUriHandler.Purpose,
        endpoint: String,
        nonce: String?,
        query: ParametersBuilder.(redirectUri: String, state: String) -> Unit,
        onResponse: suspend (response: Url, redirectUri: String) -> T,
    ): T {
        // The state ties together the stored flow, the redirect URI and the recorded result for
        // this run alone.
        val state = UUID.randomUUID().toString()
        // The handler picks the actual redirect URI for this state; finally releases it.
        val redirectUri = redirectUriHandler.resolve(redirectUriHandler.options.redirectPath, state, purpose)
        try {
            // Stored before the browser opens, so a redirect that comes back quickly finds its
            // state. recordResult drops any state that does not match.
            contract.updateSnapshot { it.copy(ephemeralFlowState = Snapshot.EphemeralFlowState(state, nonce)) }
            // The query is appended to whatever parameters the endpoint URL already has.
            redirectUriHandler.options.browserLauncher.launch(URLBuilder(endpoint).apply { parameters.query(redirectUri, state) }.buildString())
            // Emits only once the flow state carries this state and a result. Other snapshot
            // changes, or a null result, emit nothing.
            val result = contract.snapshots.mapNotNull { snapshot ->
                snapshot.ephemeralFlowState?.takeIf { it.state == state }?.result
            }.first()
            val response = when (result) {
                is Snapshot.FlowResult.Success -> Url(result.responseUri)
                // A Cancelled result reaches the caller as coroutine cancellation, which the tests
                // expect.
                Snapshot.FlowResult.Cancelled -> throw CancellationException("the flow was cancelled")
                is Snapshot.FlowResult.Error -> throw AuthFlowException(result.message, result.type)
            }
            // An error parameter in the redirect becomes OAuthResponseException with a null status
            // code, since no HTTP status came with it.
            response.parameters["error"]?.let {
                throw OAuthResponseException(it, response.parameters["error_description"], response.parameters["error_uri"], null)
            }
            return onResponse(response, redirectUri)
        } finally {
            // NonCancellable lets the cleanup suspend even when the caller was cancelled while
            // waiting.
            withContext(NonCancellable) {
                redirectUriHandler.release(state)
                // The flow state is cleared only while it still holds this run's state, so a newer
                // run's state is left alone.
                contract.updateSnapshot { if (it.ephemeralFlowState?.state == state) it.copy(ephemeralFlowState = null) else it }
            }
        }
    }
}
