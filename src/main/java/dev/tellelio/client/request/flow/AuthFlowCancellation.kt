/*
 * Records Cancelled for a state. recordResult keeps it only for the current flow with no result
 * yet, and the waiting run then throws CancellationException.
 */
package dev.tellelio.client.request.flow

import dev.tellelio.client.InternalClient
import dev.tellelio.client.snapshot.Snapshot

/** Cancels the client's waiting flow with the given state; another state changes nothing. */
internal class AuthFlowCancellation(private val client: InternalClient) {
    suspend fun cancel(state: String) {
        client.recordResult(state, Snapshot.FlowResult.Cancelled)
    }
}
