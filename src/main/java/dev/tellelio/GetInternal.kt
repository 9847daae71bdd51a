package dev.tellelio

import dev.tellelio.client.InternalClient
import kotlinx.coroutines.sync.withLock

/** The client registered under [key]; IllegalArgumentException when there is none. */
internal suspend fun Tellelio.getInternal(key: String): InternalClient =
    requireNotNull(clientsLock.withLock { clients[key] }) { "No client is registered under \"$key\"" }
