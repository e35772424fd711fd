/*
 * One row of the cached_media table per media id, holding the main file's URL, local path, size
 * and download state, plus a separate footer file with its own path, hash and download flag.
 */
package br.com.tellenex.player.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import org.jetbrains.annotations.NotNull;

// ───────────────────────────────────────────────────────────────────────────
// Entidade Room
// ───────────────────────────────────────────────────────────────────────────
@Entity(tableName = "cached_media")
public class CacheEntry {

    /**
     * The id is the primary key, so an upsert with an existing id replaces that row.
     */
    @PrimaryKey
    @NotNull
    public String id = "";

    /**
     * Not unique: several rows may share a URL.
     */
    @ColumnInfo(name = "media_url")
    @NotNull
    public String mediaUrl = "";

    @ColumnInfo(name = "local_path")
    @NotNull
    public String localPath = "";

    /**
     * Summed over downloaded rows by the DAO's total size query.
     */
    @ColumnInfo(name = "file_size_bytes")
    public long fileSizeBytes;

    @ColumnInfo(name = "cached_at_ms")
    public long cachedAtMs;

    /**
     * Indexed because the least recently used query orders downloaded rows by this column.
     */
    @ColumnInfo(name = "last_accessed_ms", index = true)
    public long lastAccessedMs;

    @ColumnInfo(name = "is_downloaded", index = true)
    public boolean isDownloaded = false;

    @ColumnInfo(name = "mime_type")
    @NotNull
    public String mimeType = "";

    @ColumnInfo(name = "md5_hash")
    @NotNull
    public String md5Hash = "";

    @ColumnInfo(name = "title")
    @NotNull
    public String title = "";

    /**
     * findAll returns rows in ascending order of this value.
     */
    @ColumnInfo(name = "display_order")
    public int displayOrder;

    @ColumnInfo(name = "display_duration")
    public int displayDuration;

    // ── Rodapé (Rodape) ───────────────────────────────────────────────────────
    @ColumnInfo(name = "footer_url")
    @NotNull
    public String footerUrl = "";

    @ColumnInfo(name = "footer_local_path")
    @NotNull
    public String footerLocalPath = "";

    @ColumnInfo(name = "footer_md5_hash")
    @NotNull
    public String footerMd5Hash = "";

    @ColumnInfo(name = "is_footer_downloaded")
    public boolean isFooterDownloaded = false;
}
