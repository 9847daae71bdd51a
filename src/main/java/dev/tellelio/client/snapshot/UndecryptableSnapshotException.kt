package dev.tellelio.client.snapshot

/**
 * Signals that a stored snapshot cannot be decrypted with the current key.
 */
internal class UndecryptableSnapshotException(cause: Throwable) :
    Exception("snapshot cannot be decrypted with the current key", cause)
