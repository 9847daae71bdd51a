package dev.tellelio.client.snapshot

import dev.tellelio.client.Key
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

internal interface InternalSnapshotStore : SnapshotStore {
    val persistence: Persistence
    val serializer: Json
    val writeMutex: Mutex
    val refreshMutexes: MutableMap<Key, Mutex>
    val refreshMutexRegistryLock: Mutex

    /**
     * Writes the JSON-encoded snapshot under key, then returns the same snapshot instance so
     * callers can keep using the value just stored.
     */
    suspend fun internalSet(key: Key, snapshot: Snapshot): Snapshot =
        snapshot.also { persistence.set(key, serializer.encodeToString(snapshot)) }

    interface Persistence {
        val data: Flow<Map<String, String?>>
        fun observe(key: Key): Flow<String?>
        suspend fun get(key: Key): String?
        suspend fun set(key: Key, snapshot: String)
        suspend fun delete(key: Key): Boolean
        suspend fun contains(key: Key): Boolean
    }
}
