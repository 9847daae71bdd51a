/*
 * Keeps string snapshots by key in a Preferences DataStore, implementing
 * InternalSnapshotStore.Persistence. One-off reads take the store's current value through first(),
 * writes run in edit transactions, and both flows remap every store emission.
 */
package dev.tellelio.client.snapshot

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

internal class DataStorePersistence(
    private val dataStore: DataStore<Preferences>,
) : InternalSnapshotStore.Persistence {
    /**
     * Rebuilds the full map on each store emission, keyed by preference key names.
     */
    override val data: Flow<Map<String, String>> =
        dataStore.data.map { prefs -> prefs.asMap().map { (k, v) -> k.name to v as String }.toMap() }

    override fun observe(key: String): Flow<String?> =
        dataStore.data.map { prefs -> prefs[prefKey(key)] }

    override suspend fun get(key: String): String? = prefs()[prefKey(key)]
    override suspend fun set(key: String, snapshot: String) {
        dataStore.edit { prefs -> prefs[prefKey(key)] = snapshot }
    }

    override suspend fun delete(key: String): Boolean {
        var existed = false
        // The check and removal share one edit transaction, so the returned flag matches what the
        // removal acted on; existed is set before edit returns.
        dataStore.edit { prefs ->
            existed = prefs.contains(prefKey(key))
            if (existed) prefs.remove(prefKey(key))
        }
        return existed
    }

    override suspend fun contains(key: String): Boolean = prefs().contains(prefKey(key))

    private suspend fun prefs(): Preferences = dataStore.data.first()
    private fun prefKey(key: String): Preferences.Key<String> = stringPreferencesKey(key)
}
