package dev.tellelio.client.snapshot

import dev.tellelio.client.InternalClient
import dev.tellelio.client.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps each client's [Snapshot] under its key.
 */
interface SnapshotStore {
    /** Emits the snapshot under [key], null while there is none. */
    fun observe(key: Key): Flow<Snapshot?>

    /** The snapshot whose flow has [state]. */
    suspend fun getForState(state: String): Snapshot?

    suspend fun set(key: Key, snapshot: Snapshot): Snapshot

    /** True when there was a snapshot to delete. */
    suspend fun delete(key: Key): Boolean

    suspend fun exists(key: Key): Boolean
}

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
