package dev.tellelio.client.request.flow

import dev.tellelio.client.snapshot.Snapshot

/**
 * Ends a browser flow whose redirect handler or user agent recorded an error of [type].
 */
class AuthFlowException(message: String?, val type: Snapshot.FlowResult.Error.Type) : Exception(message)
