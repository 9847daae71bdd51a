package dev.tellelio.client.snapshot

import dev.tellelio.client.Key
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Implementation of SnapshotStore backed by a key-value persistence.
 * 
 * @property persistence The underlying persistence holding the encoded snapshots
 * @property serializer Json serializer for Snapshot objects
 * @property cipher Applied to every stored value
 */
internal class SnapshotStoreImpl(
    override val persistence: InternalSnapshotStore.Persistence,
    override val serializer: Json,
    override val cipher: SnapshotCipher,
) : InternalSnapshotStore {
    override val writeMutex = Mutex()
    override val refreshMutexes = mutableMapOf<Key, Mutex>()
    override val refreshMutexRegistryLock = Mutex()
    
    override fun observe(key: Key): Flow<Snapshot?> {
        // A missing key emits null. Decoding is not wrapped here, so a malformed stored entry
        // makes the flow throw instead of emitting null.
        return persistence.observe(key).map { encodedSnapshot ->
            encodedSnapshot?.let { decode(key, it) }
        }
    }
    
    /**
     * Scans every stored entry and returns the first match in persistence iteration order.
     * Snapshots without ephemeralFlowState never match.
     */
    override suspend fun getForState(state: String): Snapshot? {
        // Entries that fail to decrypt or decode are skipped
        return persistence.data.first().mapNotNull { (key, value) ->
            runCatching { decode(key, value) }.getOrNull()
        }.firstOrNull { it.ephemeralFlowState?.state == state }
    }
    
    override suspend fun set(key: Key, snapshot: Snapshot): Snapshot {
        // Writes through set are serialized on writeMutex. Delete and exists reach persistence
        // without taking it.
        return writeMutex.withLock {
            internalSet(key, snapshot)
        }
    }
    
    override suspend fun delete(key: Key): Boolean {
        return persistence.delete(key)
    }
    
    override suspend fun exists(key: Key): Boolean {
        return persistence.contains(key)
    }
}
