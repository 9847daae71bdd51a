package dev.tellelio.client.snapshot

/**
 * Build an at-rest snapshot cipher.
 */
fun interface SnapshotEncryption {

    fun create(): SnapshotCipher

    companion object {
        /** Creates the encrypted snapshot cipher. */
        fun Encrypted(): SnapshotEncryption = SnapshotEncryption { createEncryptedSnapshotCipher() }
    }
}

/**
 * Declared expect, so every target platform must supply an actual implementation that Encrypted()
 * calls.
 */
internal expect fun createEncryptedSnapshotCipher(): SnapshotCipher

/** Treats a value whose first non-whitespace character is '{' as unencrypted JSON. */
internal fun looksLikePlaintextJson(value: String): Boolean = value.trimStart().startsWith('{')
