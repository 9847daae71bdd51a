/*
 * Holds what every registered client shares: one coroutine scope, the JSON configuration, the
 * snapshot store over the DataStore and the HTTP client. register creates an empty snapshot for a
 * new key, then builds an InternalClient over that key's contract and puts it in clients, all
 * under clientsLock. getInternal takes the same lock to look a client up. Registering a key again
 * replaces the map entry and keeps the stored snapshot.
 */
package dev.tellelio

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import dev.tellelio.client.Client
import dev.tellelio.client.InternalClient
import dev.tellelio.client.Key
import dev.tellelio.client.request.flow.AuthFlowUserAgentResponseHandler
import dev.tellelio.client.snapshot.DataStorePersistence
import dev.tellelio.client.snapshot.PlaintextSnapshotCipher
import dev.tellelio.client.snapshot.Snapshot
import dev.tellelio.client.snapshot.SnapshotEncryption
import dev.tellelio.client.snapshot.SnapshotStore
import dev.tellelio.client.snapshot.SnapshotStoreImpl
import dev.tellelio.client.snapshot.contract
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Keeps the clients registered under keys, and their snapshots in [dataStore] through the cipher
 * that [snapshotEncryption] creates (plaintext unless given).
 */
public class Tellelio(
    dataStore: DataStore<Preferences>,
    snapshotEncryption: SnapshotEncryption = SnapshotEncryption { PlaintextSnapshotCipher },
    internal val desktopOptions: DesktopOptions = DesktopOptions(),
    internal val httpClient: HttpClient = createHttpClient(Java.create(), DefaultUserAgent),
) {
    // SupervisorJob means a failing coroutine started here, such as a redirect watcher, does not
    // cancel the others or the scope.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // "type" is a property of Snapshot.FlowResult.Error, so the class discriminator is renamed.
    internal val serializer = Json { classDiscriminator = "kind" }
    // create() runs once per Tellelio, so one cipher serves every key in the store.
    private val store = SnapshotStoreImpl(DataStorePersistence(dataStore), serializer, snapshotEncryption.create())
    internal val clients = mutableMapOf<Key, InternalClient>()
    // A coroutine Mutex, because register suspends on store.exists and store.set while holding it.
    internal val clientsLock = Mutex()

    public val snapshotStore: SnapshotStore get() = store

    /** Passes what a user agent reports back to the registered clients. */
    public val authFlowUserAgentResponseHandler: AuthFlowUserAgentResponseHandler = AuthFlowUserAgentResponseHandler(this)

    /** Registers a client under [key], writing its first snapshot when the key has none. */
    public suspend fun register(key: Key, options: Client.Options, metadata: Client.Metadata): Client =
        clientsLock.withLock {
            // Existing snapshots are kept, so tokens written before a restart survive a new
            // register. The check and the write share the lock, so two registers cannot both
            // write.
            if (!store.exists(key)) store.set(key, Snapshot())
            // The contract is tied to scope, which outlives any single call.
            InternalClient(options, metadata, store.contract(key, scope), this).also { clients[key] = it }
        }
}
