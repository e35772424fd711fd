/*
 * Query interface over the cached_media table: lookups by id, URL or id list, an ordered listing,
 * deletes, the total downloaded size and least recently used selection.
 */
package br.com.tellenex.player.room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// ───────────────────────────────────────────────────────────────────────────
// DAO síncrono todas as chamadas devem ser feitas em background thread
// ───────────────────────────────────────────────────────────────────────────
@Dao
public interface CacheEntryDao {

    /**
     * REPLACE deletes the row with the same id and inserts the new one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(@NotNull CacheEntry entry);

    @Query("SELECT * FROM cached_media WHERE id = :id LIMIT 1")
    @Nullable
    CacheEntry findById(@NotNull String id);

    /**
     * If several rows share the URL, only one of them is returned, while deleteByUrl removes all
     * of them.
     */
    @Query("SELECT * FROM cached_media WHERE media_url = :url LIMIT 1")
    @Nullable
    CacheEntry findByUrl(@NotNull String url);

    /**
     * Ids with no row are skipped, and the result order is not tied to the order of ids.
     */
    @Query("SELECT * FROM cached_media WHERE id IN (:ids)")
    @NotNull
    List<CacheEntry> findAllByIds(@NotNull List<String> ids);

    @Query("SELECT * FROM cached_media ORDER BY display_order ASC")
    @NotNull
    List<CacheEntry> findAll();

    @Query("DELETE FROM cached_media WHERE media_url = :url")
    void deleteByUrl(@NotNull String url);

    @Query("DELETE FROM cached_media WHERE id = :id")
    void deleteById(@NotNull String id);

    @Query("DELETE FROM cached_media")
    void deleteAll();

    /**
     * SUM over no rows is NULL, so COALESCE makes the result 0; two downloaded rows of 100 and 250
     * bytes give 350.
     */
    @Query("SELECT COALESCE(SUM(file_size_bytes), 0) FROM cached_media WHERE is_downloaded = 1")
    long getTotalSizeBytes();

    // Retorna arquivos menos recentemente usados para aplicar limite de armazenamento
    @Query("SELECT * FROM cached_media WHERE is_downloaded = 1 ORDER BY last_accessed_ms ASC LIMIT :limit")
    @NotNull
    List<CacheEntry> getLeastRecentlyUsed(int limit);
}
