/*
 * Implements Client by handing sign-in and sign-out to one AuthFlow and extension grants to
 * ExtensionGrantRequestImpl, which share the Tellelio's HTTP client and JSON. A flow's outcome
 * arrives through the record methods: a redirect handler or user agent writes the result into the
 * snapshot's ephemeral flow state. AuthFlow.run, watching the snapshots flow, then picks it up.
 * The SnapshotContract is the only state the two sides share.
 */
package dev.tellelio.client

import dev.tellelio.Tellelio
import dev.tellelio.client.request.flow.AuthFlow
import dev.tellelio.client.request.token.ExtensionGrantRequest
import dev.tellelio.client.request.token.ExtensionGrantRequestImpl
import dev.tellelio.client.snapshot.Snapshot
import dev.tellelio.desktop.JvmRedirectUriHandler
import io.ktor.http.Url
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The client that a Tellelio registers, over the [SnapshotContract] of its key.
 */
class InternalClient internal constructor(
    override val options: Client.Options,
    override val metadata: Client.Metadata,
    internal val contract: SnapshotContract,
    tellelio: Tellelio,
) : Client {
    private val flow = AuthFlow(
        this,
        JvmRedirectUriHandler(this, tellelio.scope, tellelio.desktopOptions),
        tellelio.httpClient,
        tellelio.serializer,
    )

    override val extensionGrantRequest: ExtensionGrantRequest =
        ExtensionGrantRequestImpl(this, tellelio.httpClient, tellelio.serializer)

    override suspend fun signIn(): Client.Tokens = flow.signIn()

    override suspend fun signOut() = flow.signOut()

    /** Records [responseUri] as the result of the flow whose state it carries. */
    internal suspend fun recordResponseUri(responseUri: String) {
        // A URI without a state parameter is dropped, since no flow can be matched. For example,
        // ...?code=c1&state=s1 records Success for s1.
        val state = Url(responseUri).parameters["state"] ?: return
        recordResult(state, Snapshot.FlowResult.Success(responseUri))
    }

    /** Records an error as the result of the flow with [state]. */
    internal suspend fun recordError(state: String, message: String?, type: Snapshot.FlowResult.Error.Type) =
        recordResult(state, Snapshot.FlowResult.Error(message, type))

    /** Only the first result for the current flow's [state] is kept; any other state changes nothing. */
    internal suspend fun recordResult(state: String, result: Snapshot.FlowResult) {
        contract.updateSnapshot { snapshot ->
            val flowState = snapshot.ephemeralFlowState
            // Example: current flow s1 with no result. recordResult("s1", Cancelled) stores it. A
            // second call for s1, or any call for s2, returns the snapshot unchanged, so the first
            // result wins.
            if (flowState?.state != state || flowState.result != null) snapshot
            else snapshot.copy(ephemeralFlowState = flowState.copy(result = result))
        }
    }

    /** The client's snapshot: its latest value, and updates under one write lock. */
    interface SnapshotContract {
        /**
         * AuthFlow.run waits on this flow for the result of its state.
         */
        val snapshots: StateFlow<Snapshot>
        val refreshMutex: Mutex
        suspend fun updateSnapshot(body: (Snapshot) -> Snapshot): Snapshot
        suspend fun currentSnapshot(): Snapshot
    }
}
