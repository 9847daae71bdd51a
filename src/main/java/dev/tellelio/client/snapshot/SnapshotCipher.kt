package dev.tellelio.client.snapshot

/**
 * Transform applied to the serialized [Snapshot] at rest.
 */
interface SnapshotCipher {
    /**
     * PlaintextSnapshotCipher reports false here and stores values unchanged.
     */
    val isEncrypting: Boolean

    suspend fun encrypt(entryId: String, plaintext: String): String

    suspend fun decrypt(entryId: String, value: String): String
}
