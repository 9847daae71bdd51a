package dev.tellelio.client.snapshot

import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.algorithms.AES
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64

/** AES-GCM cipher whose DEK comes from a caller-supplied suspend function. */
class AesGcmSnapshotCipher(
    private val provider: CryptographyProvider = CryptographyProvider.Default,
    private val dekProvider: suspend () -> ByteArray,
) : SnapshotCipher {

    override val isEncrypting: Boolean = true

    private val mutex = Mutex()

    // Decoded once from the DEK and cached; re-checked under the mutex so concurrent callers decode it only once.
    @Volatile
    private var key: AES.GCM.Key? = null

    private suspend fun key(): AES.GCM.Key {
        key?.let { return it }
        return mutex.withLock {
            key ?: provider.get(AES.GCM).keyDecoder().decodeFromByteArray(AES.Key.Format.RAW, dekProvider())
                .also { key = it }
        }
    }

    override suspend fun encrypt(entryId: String, plaintext: String): String {
        val cipher = key().cipher()
        // The entry id is authenticated as associated data, so a value stored under one entry id
        // fails to decrypt under another.
        val ciphertext = cipher.encrypt(plaintext.encodeToByteArray(), associatedData = entryId.encodeToByteArray())
        return Base64.encode(ciphertext)
    }

    override suspend fun decrypt(entryId: String, value: String): String {
        // The key is resolved outside the try, so a failing DEK provider or key decode propagates
        // as is rather than as UndecryptableSnapshotException.
        val cipher = key().cipher()
        return try {
            // Malformed Base64 falls inside the try, so it surfaces as
            // UndecryptableSnapshotException, like a failed authentication check.
            val ciphertext = Base64.decode(value)
            cipher.decrypt(ciphertext, associatedData = entryId.encodeToByteArray()).decodeToString()
        } catch (e: CancellationException) {
            throw e   // never wrap coroutine cancellation — propagate unchanged
        } catch (e: Throwable) {
            throw UndecryptableSnapshotException(e)
        }
    }
}
