package dev.tellelio.client.snapshot

import dev.tellelio.internal.ioDispatcher
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import kotlinx.coroutines.withContext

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
 * The JVM cipher that Encrypted() calls: AES-GCM under a 256-bit key made once with SecureRandom
 * and kept in ~/.tellelio/snapshot.key, which only the user can read, then read back on later runs.
 */
internal fun createEncryptedSnapshotCipher(): SnapshotCipher = AesGcmSnapshotCipher {
    withContext(ioDispatcher) {
        val file = Path.of(System.getProperty("user.home"), ".tellelio", "snapshot.key")
        if (Files.notExists(file)) {
            Files.createDirectories(file.parent)
            val ownerOnly = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
            val posix = "posix" in FileSystems.getDefault().supportedFileAttributeViews()
            Files.createFile(file, *if (posix) arrayOf(ownerOnly) else emptyArray())
            Files.write(file, ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        Files.readAllBytes(file)
    }
}

/** Treats a value whose first non-whitespace character is '{' as unencrypted JSON. */
internal fun looksLikePlaintextJson(value: String): Boolean = value.trimStart().startsWith('{')
