/*
 * Serialized as JSON per key by the store. Both fields default to null, so Snapshot() is the empty
 * state that register writes. EphemeralFlowState lives from a run's start to its cleanup, and its
 * result passes the outcome from the redirect side to the waiting flow. FlowResult subtypes are
 * told apart by the "kind" discriminator set in Tellelio.
 */
package dev.tellelio.client.snapshot

import dev.tellelio.client.Client
import kotlinx.serialization.Serializable

/** What is kept for one client: its tokens and the browser flow it runs. */
@Serializable
data class Snapshot(
    val tokens: Client.Tokens? = null,
    val ephemeralFlowState: EphemeralFlowState? = null,
) {
    /** The browser flow under way, and its result once one is recorded. */
    @Serializable
    data class EphemeralFlowState(
        val state: String,
        val nonce: String? = null,
        val result: FlowResult? = null,
    )

    /** How a browser flow ended. */
    @Serializable
    sealed interface FlowResult {
        /** The redirect arrived at [responseUri]. */
        @Serializable
        data class Success(val responseUri: String) : FlowResult

        /**
         * Recorded by AuthFlowCancellation; AuthFlow.run turns it into CancellationException.
         */
        @Serializable
        data object Cancelled : FlowResult

        /**
         * resolveWatcher records a missing redirect as Error with type Generic, the only type.
         */
        @Serializable
        data class Error(val message: String?, val type: Type) : FlowResult {
            enum class Type { Generic }
        }
    }
}
