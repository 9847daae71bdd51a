package dev.tellelio.client.snapshot

import dev.tellelio.client.Key
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

internal interface InternalSnapshotStore : SnapshotStore {
    val persistence: Persistence
    val serializer: Json
    val cipher: SnapshotCipher
    val writeMutex: Mutex
    val refreshMutexes: MutableMap<Key, Mutex>
    val refreshMutexRegistryLock: Mutex

    /**
     * Writes the JSON-encoded snapshot, passed through cipher with key as the entry id, under key,
     * then returns the same snapshot instance so callers can keep using the value just stored.
     */
    suspend fun internalSet(key: Key, snapshot: Snapshot): Snapshot =
        snapshot.also { persistence.set(key, cipher.encrypt(key, serializer.encodeToString(snapshot))) }

    /**
     * Decodes the value stored under key; one that looksLikePlaintextJson is read as it is, any
     * other is decrypted first.
     */
    suspend fun decode(key: Key, value: String): Snapshot =
        serializer.decodeFromString(if (looksLikePlaintextJson(value)) value else cipher.decrypt(key, value))

    interface Persistence {
        val data: Flow<Map<String, String>>
        fun observe(key: Key): Flow<String?>
        suspend fun get(key: Key): String?
        suspend fun set(key: Key, snapshot: String)
        suspend fun delete(key: Key): Boolean
        suspend fun contains(key: Key): Boolean
    }
}
