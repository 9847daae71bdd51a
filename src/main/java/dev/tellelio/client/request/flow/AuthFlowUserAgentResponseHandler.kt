package dev.tellelio.client.request.flow

import dev.tellelio.Tellelio
import dev.tellelio.client.snapshot.Snapshot
import dev.tellelio.getInternal

/**
 * Passes what a user agent reports back to the client registered under a key.
 *
 * The functions suspend because looking up the client suspends.
 */
public class AuthFlowUserAgentResponseHandler internal constructor(
    private val tellelio: Tellelio,
) {

    /** Records the [responseUri] the user agent received for the client under [key]. */
    public suspend fun onResponse(key: String, responseUri: String) {
        val client = tellelio.getInternal(key)
        // Unlike the other handlers, no state is passed here, only the raw URI.
        client.recordResponseUri(responseUri)
    }

    /** Cancels the flow with the given [state] for the client under [key]. */
    public suspend fun onCancel(key: String, state: String) {
        val client = tellelio.getInternal(key)
        // A fresh AuthFlowCancellation wraps the looked-up client on every call; the handler keeps
        // no reference to it afterwards.
        val cancellation = AuthFlowCancellation(client)
        cancellation.cancel(state)
    }

    /** Records an error of the given [type] for the flow with the given [state] of the client under [key]. */
    public suspend fun onError(
        key: String,
        state: String,
        message: String?,
        type: Snapshot.FlowResult.Error.Type = Snapshot.FlowResult.Error.Type.Generic
    ) {
        val client = tellelio.getInternal(key)
        // Unless the caller names a type, the error is recorded as Generic.
        client.recordError(state, message, type)
    }
}
