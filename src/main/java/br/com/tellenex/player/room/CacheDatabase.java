/*
 * Room database with one table of CacheEntry rows, stored in media_cache.db at schema version 4
 * and shared through a single lazily built instance. getInstance is the entry point, and
 * cacheEntryDao gives the query interface.
 */
package br.com.tellenex.player.room;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// ───────────────────────────────────────────────────────────────────────────
// Database
// ───────────────────────────────────────────────────────────────────────────
// fallbackToDestructiveMigration: o cache é regenerável.
@Database(entities = {CacheEntry.class}, version = 4, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {

    @NotNull
    public abstract CacheEntryDao cacheEntryDao();

    @Nullable
    private static volatile CacheDatabase INSTANCE;

    @Nullable
    public static CacheDatabase getInstance(@NotNull Context context) {
        // Double-checked locking thread-safe inicializa DB uma única vez por processo
        if (INSTANCE == null) {
            synchronized (CacheDatabase.class) {
                // Checked again under the lock because another thread may have built the instance
                // while this one waited.
                if (INSTANCE == null) {
                    RoomDatabase.Builder<CacheDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "media_cache.db");
                    // With no migration for a version change, Room drops and recreates the tables,
                    // so cached rows are lost on upgrade.
                    builder.fallbackToDestructiveMigration();
                    INSTANCE = builder.build();
                }
            }
        }
        return INSTANCE;
    }
}
