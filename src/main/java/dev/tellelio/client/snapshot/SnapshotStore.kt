package dev.tellelio.client.snapshot

import dev.tellelio.client.InternalClient
import dev.tellelio.client.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Creates a [InternalClient.SnapshotContract] for [key], sharing its snapshots in [coroutineScope]
 * and using one refresh mutex per key.
 */
internal suspend fun InternalSnapshotStore.contract(
    key: Key,
    coroutineScope: CoroutineScope,
): InternalClient.SnapshotContract {
    // Make sure the persisted snapshot for this key has been loaded before observing it.
    persistence.get(key)

    val snapshotsFlow = observe(key).filterNotNull()
    // stateIn suspends until the first non-null snapshot arrives, so this function waits until the
    // key has one.
    val snapshotsStateFlow = snapshotsFlow.stateIn(coroutineScope)
    // Under the lock, callers for the same key get the same Mutex.
    val keyRefreshMutex = refreshMutexRegistryLock.withLock {
        refreshMutexes.getOrPut(key) { Mutex() }
    }

    return object : InternalClient.SnapshotContract {
        override val snapshots: StateFlow<Snapshot> = snapshotsStateFlow
        override val refreshMutex: Mutex = keyRefreshMutex

        override suspend fun updateSnapshot(body: (Snapshot) -> Snapshot): Snapshot =
            writeMutex.withLock {
                // Reading and writing inside writeMutex keeps concurrent updateSnapshot calls from
                // each applying body to the same old snapshot and losing one change.
                internalSet(key, body(snapshotsFlow.first()))
            }

        override suspend fun currentSnapshot(): Snapshot = snapshotsFlow.first()
    }
}
