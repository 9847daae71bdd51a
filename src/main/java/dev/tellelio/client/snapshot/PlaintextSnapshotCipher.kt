/*
 * Leaves snapshot text unchanged at rest; encrypt and decrypt both return their input and ignore
 * entryId.
 */
package dev.tellelio.client.snapshot

internal object PlaintextSnapshotCipher : SnapshotCipher {
    override val isEncrypting: Boolean = false

    override suspend fun encrypt(entryId: String, plaintext: String): String = plaintext

    override suspend fun decrypt(entryId: String, value: String): String = value
}
