/*
 * Waits for the redirect, then records it or the timeout.
 */
package dev.tellelio.desktop

import dev.tellelio.client.snapshot.Snapshot
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits up to the handler's redirectTimeout for the redirect and records it, or the timeout as
 * an error, on the handler's client.
 */
internal suspend fun resolveWatcher(server: LoopbackRedirectServer, handler: JvmRedirectUriHandler, state: String) {
    val timeout = handler.options.redirectTimeout
    val responseUri = withTimeoutOrNull(timeout) { server.awaitRedirect() }
    // A redirect is matched by its own state parameter. A timeout is recorded for the flow's state
    // with a message such as "no redirect within 1s".
    if (responseUri != null) {
        handler.client.recordResponseUri(responseUri)
    } else {
        handler.client.recordError(state, "no redirect within $timeout", Snapshot.FlowResult.Error.Type.Generic)
    }
}
