package dev.tellelio.client.snapshot

/**
 * Tracks whether persisted snapshots have been migrated.
 */
public interface SnapshotMigrationState {
    public suspend fun isMigrated(): Boolean
    public suspend fun markMigrated()
    /**
     * Reverses markMigrated for persisted snapshots.
     */
    public suspend fun clearMigrated()
}
