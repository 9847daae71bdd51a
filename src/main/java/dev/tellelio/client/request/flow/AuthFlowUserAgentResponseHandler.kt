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
        // Unlike the other handlers, no state is passed here, only the raw URI.
        tellelio.getInternal(key).recordResponseUri(responseUri)
    }

    /** Cancels the flow with the given [state] for the client under [key]. */
    public suspend fun onCancel(key: String, state: String) {
        // A fresh AuthFlowCancellation wraps the looked-up client on every call; the handler keeps
        // no reference to it afterwards.
        AuthFlowCancellation(tellelio.getInternal(key)).cancel(state)
    }

    /** Records an error of the given [type] for the flow with the given [state] of the client under [key]. */
    public suspend fun onError(
        key: String,
        state: String,
        message: String?,
        type: Snapshot.FlowResult.Error.Type = Snapshot.FlowResult.Error.Type.Generic
    ) {
        // Unless the caller names a type, the error is recorded as Generic.
        tellelio.getInternal(key).recordError(state, message, type)
    }
}
