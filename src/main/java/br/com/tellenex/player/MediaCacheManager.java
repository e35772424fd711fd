/*
 * Keeps the screen's server media list mirrored in a Room table and in files under
 * filesDir/media_cache, and reports to listeners. Most public calls queue work on one
 * single-thread scheduled executor, so syncs, preloads, clears and periodic runs never overlap and
 * run in submission order. syncMedia fetches the list, merges each item with its stored row in
 * fromServer, drops rows the server no longer lists, downloads what needsDownload flags through
 * handleEntry, then evicts files while the total exceeds the size limit. Every listener callback
 * goes through the main-looper handler; getCachedMedia and updateLastAccessed touch the DAO on the
 * caller's thread.
 */
package br.com.tellenex.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import app.runtime.DeferredTask;

import br.com.tellenex.player.room.CacheDatabase;
import br.com.tellenex.player.room.CacheEntry;
import br.com.tellenex.player.room.CacheEntryDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache local das mídias da tela: sincroniza a lista do servidor, baixa os arquivos
 * para a pasta de cache e avisa os listeners (na main thread).
 * Todo o trabalho com o DAO roda em um único executor em background.
 */
public class MediaCacheManager {

    private static final String TAG = "MediaCacheManager";

    /** Intervalo da sincronização automática. */
    static final long AUTO_SYNC_INTERVAL_MS = 15L * 60 * 1000;       // 15 min

    /** Limite do total baixado; acima dele os menos usados são descartados. */
    static final long MAX_CACHE_SIZE_BYTES = 2L * 1024 * 1024 * 1024; // 2 GB

    private static final String CACHE_DIR = "media_cache";

    private final Context context;
    private final CacheEntryDao dao;
    private final File cacheDir;
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * With a single worker thread, queued tasks run one at a time in submission order. clearCache
     * relies on this to queue its follow-up task right after the wipe.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the main thread iterate while other threads add listeners, without a
     * ConcurrentModificationException.
     */
    private final List<MediaCacheListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because setScreenId may be called from any thread while the executor reads the
     * value.
     */
    private volatile String screenId;
    private volatile ScheduledFuture<?> autoSync;

    public MediaCacheManager(Context context) {
        // Keeping the application context stops the manager from holding on to an Activity passed
        // in.
        this.context = context.getApplicationContext();
        this.dao = CacheDatabase.getInstance(this.context).cacheEntryDao();
        this.cacheDir = new File(this.context.getFilesDir(), CACHE_DIR);
        // Read once, from the same screen_id key that SignageAuthManager writes; later changes
        // reach this object only through setScreenId.
        this.screenId = PreferenceManager.getDefaultSharedPreferences(this.context).getString("screen_id", null);
        executor.execute(new MediaCacheTask(this, 1));
    }

    // ── API pública ──────────────────────────────────────────────────────────

    public void addListener(MediaCacheListener listener) {
        listeners.add(listener);
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }

    public CacheEntryDao getDao() {
        return dao;
    }

    public void syncMediaCache() {
        executor.execute(new MediaCacheTask(this, 4));
    }

    public void preloadCache() {
        executor.execute(() -> {
            // Runs on the executor. Each entry that needs a file is queued as its own task behind
            // this loop, so that work starts only after the scan has finished.
            for (CacheEntry entry : dao.findAll()) {
                if (needsDownload(entry)) {
                    executor.execute(new DeferredTask(this, 7, entry));
                }
            }
        });
    }

    public void clearCache() {
        executor.execute(() -> {
            // listFiles returns null when the folder is missing or cannot be read, hence the
            // check.
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dao.deleteAll();
            Log.d(TAG, "Cache limpo");
        });
        // Submitted after the wipe on the same thread, so it always runs against the emptied
        // folder and table.
        executor.execute(new MediaCacheTask(this, 2));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Chamado da thread do JavaScript. */
    public List<CachedMediaItem> getCachedMedia() {
        List<CachedMediaItem> items = new ArrayList<>();
        // Queries the DAO on the calling thread, not on the executor. Rows with isDownloaded false
        // are left out.
        for (CacheEntry e : dao.findAll()) {
            if (e.isDownloaded) {
                items.add(new CachedMediaItem(e.id, e.title, e.mimeType, e.localPath, e.mediaUrl,
                        e.fileSizeBytes, e.displayDuration, e.lastAccessedMs));
            }
        }
        return items;
    }

    public void updateLastAccessed(String id) {
        // Unknown ids are ignored and nothing is written. Only lastAccessedMs changes.
        CacheEntry entry = dao.findById(id);
        if (entry != null) {
            entry.lastAccessedMs = System.currentTimeMillis();
            dao.upsert(entry);
        }
    }

    public void startAutoSync() {
        // The future is kept so destroy can cancel it. Under scheduleAtFixedRate, a run that
        // throws suppresses all later runs.
        autoSync = executor.scheduleAtFixedRate(new MediaCacheTask(this, 0),
                AUTO_SYNC_INTERVAL_MS, AUTO_SYNC_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void destroy() {
        if (autoSync != null) {
            // cancel(false) lets a sync that is already running finish.
            autoSync.cancel(false);
        }
        // After shutdown, queued tasks still run, but any public method that queues work throws
        // RejectedExecutionException.
        executor.shutdown();
        // Callbacks still waiting on the main looper read this list only when they run, so after
        // it is cleared they reach no one.
        listeners.clear();
    }

    // ── Operações no executor ────────────────────────────────────────────────

    public static void initializeCache(MediaCacheManager m) {
        // A failure to create the folder is only logged; each later download into it then fails
        // and is reported per entry.
        if (!m.cacheDir.exists() && !m.cacheDir.mkdirs()) {
            Log.e(TAG, "Não foi possível criar a pasta de cache: " + m.cacheDir);
        }
        // Anuncia o que já está no banco para o front-end tocar offline.
        notifyMediaAvailable(m);
        m.startAutoSync();
    }

    public static void triggerAutoSync(MediaCacheManager m) {
        // Unlike syncMedia, this skips quietly when there is no network or screen id, so an
        // offline periodic run reports no error.
        if (m.isNetworkAvailable() && m.screenId != null && !m.screenId.isEmpty()) {
            Log.d(TAG, "Sincronização automática");
            m.syncMedia();
        }
    }

    public static void notifyMediaAvailable(MediaCacheManager m) {
        new DeferredTask(m, 8, m.dao.findAll()).run();
    }

    public static void handleEntries(MediaCacheManager m, List<CacheEntry> entries) {
        List<MediaMetadata> list = new ArrayList<>();
        // Each row becomes an immutable snapshot on the executor thread. Rows not yet downloaded
        // are included, with their flag false.
        for (CacheEntry e : entries) {
            list.add(new MediaMetadata(e.id, e.isDownloaded, e.localPath));
        }
        m.mainHandler.post(() -> {
            for (MediaCacheListener l : m.listeners) l.onMediaAvailable(list);
        });
    }

    /** Baixa a mídia e o rodapé que faltam. Retorna false se um download falhar. */
    public static boolean handleEntry(MediaCacheManager m, CacheEntry entry) {
        try {
            // Downloads again when the row says downloaded but its file is gone from disk.
            if (!entry.isDownloaded || !new File(entry.localPath).exists()) {
                // For id abc and a URL ending in clip.mp4, the file is media_cache/abc.mp4. The
                // same id always maps to the same name, so a re-download overwrites the old file.
                File file = new File(m.cacheDir, fileName(entry.id, entry.mediaUrl));
                m.download(entry.mediaUrl, file);
                long now = System.currentTimeMillis();
                entry.localPath = file.getAbsolutePath();
                entry.fileSizeBytes = file.length();
                entry.cachedAtMs = now;
                entry.lastAccessedMs = now;
                entry.isDownloaded = true;
                // Saved before the footer step, so a footer failure below still leaves the media
                // recorded as downloaded.
                m.dao.upsert(entry);
            }
            if (needsFooter(entry)) {
                // The _footer suffix gives names such as abc_footer.png, which differ from the
                // media file of the same id.
                File file = new File(m.cacheDir, fileName(entry.id + "_footer", entry.footerUrl));
                m.download(entry.footerUrl, file);
                entry.footerLocalPath = file.getAbsolutePath();
                entry.isFooterDownloaded = true;
                m.dao.upsert(entry);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Falha ao baixar mídia " + entry.id + ": " + e.getMessage());
            return false;
        }
    }

    public void syncMedia() {
        // The volatile field is read once, so the check and the URL use the same value.
        String screen = screenId;
        if (screen == null || screen.isEmpty()) {
            // This failure comes before onSyncStarted is posted, so listeners see onError and
            // onSyncCompleted(false) with no start.
            fail("Screen ID não configurado");
            return;
        }
        post(() -> {
            for (MediaCacheListener l : listeners) l.onSyncStarted();
        });
        List<CacheEntry> toDownload = new ArrayList<>();
        try {
            // The preference falls back to the string resource. The value is concatenated directly
            // with the path, so it must end with a slash.
            String base = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("api_base_url", context.getString(R.string.api_base_url));
            Request request = new Request.Builder().url(base + "screens/" + screen + "/media").build();
            JSONArray items;
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // The whole body is read before the response closes. A body that is not a JSON
                // array throws and fails the sync.
                items = new JSONArray(response.body().string());
            }
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                // fromServer writes each row, merged with local state, before any download starts.
                CacheEntry entry = fromServer(items.getJSONObject(i));
                ids.add(entry.id);
                if (needsDownload(entry)) {
                    toDownload.add(entry);
                }
            }
            // Every listed row was just upserted, so only rows absent from this response are
            // removed. An empty array removes all rows along with their files.
            for (CacheEntry old : dao.findAll()) {
                if (!ids.contains(old.id)) {
                    deleteFile(old.localPath);
                    deleteFile(old.footerLocalPath);
                    dao.deleteById(old.id);
                    Log.d(TAG, "Mídia removida: " + old.id);
                }
            }
        } catch (Exception e) {
            // A failure here stops the sync before any download, but rows already upserted by
            // fromServer stay.
            fail("Falha na sincronização: " + e.getMessage());
            return;
        }

        int total = toDownload.size();
        // Stops at the first failed download; the items after it wait for the next sync.
        for (int i = 0; i < total; i++) {
            CacheEntry entry = toDownload.get(i);
            if (!handleEntry(this, entry)) {
                fail("Falha ao baixar mídia " + entry.id);
                return;
            }
            // Copied into a final local for the lambda. With 3 items, listeners see 1/3, 2/3, then
            // 3/3.
            final int done = i + 1;
            post(() -> {
                for (MediaCacheListener l : listeners) l.onSyncProgress(done, total);
            });
        }

        // Each pass evicts one least-recently-used media file until the DAO total fits. The row
        // stays, with isDownloaded false, so the next needsDownload check fetches it again;
        // footers are not touched.
        while (dao.getTotalSizeBytes() > MAX_CACHE_SIZE_BYTES) {
            List<CacheEntry> lru = dao.getLeastRecentlyUsed(1);
            // An empty result means nothing is left to evict, which ends the loop.
            if (lru.isEmpty()) break;
            CacheEntry e = lru.get(0);
            deleteFile(e.localPath);
            e.isDownloaded = false;
            dao.upsert(e);
            Log.d(TAG, "Limite de cache excedido, removida: " + e.id);
        }

        post(() -> {
            for (MediaCacheListener l : listeners) l.onSyncCompleted(true);
        });
        // Runs after the completion callback and announces the final table, including evicted
        // rows.
        notifyMediaAvailable(this);
    }

    // ── Auxiliares ───────────────────────────────────────────────────────────

    /** Monta a linha a partir do servidor, mantendo os arquivos locais cujo md5 não mudou. */
    private CacheEntry fromServer(JSONObject o) throws Exception {
        CacheEntry entry = new CacheEntry();
        entry.id = o.getString("id");
        entry.mediaUrl = o.getString("media_url");
        // optString yields an empty string and optInt yields 0 for absent keys. An empty footerUrl
        // means the item has no footer.
        entry.mimeType = o.optString("mime_type");
        entry.md5Hash = o.optString("md5_hash");
        entry.title = o.optString("title");
        entry.displayOrder = o.optInt("display_order");
        entry.displayDuration = o.optInt("display_duration");
        entry.footerUrl = o.optString("footer_url");
        entry.footerMd5Hash = o.optString("footer_md5_hash");

        CacheEntry existing = dao.findById(entry.id);
        if (existing != null) {
            // Local media is reused only when the hash matches, the row says downloaded and the
            // file still exists. Otherwise the old file is deleted and no local field is copied.
            if (existing.md5Hash.equals(entry.md5Hash) && existing.isDownloaded
                    && new File(existing.localPath).exists()) {
                entry.localPath = existing.localPath;
                entry.fileSizeBytes = existing.fileSizeBytes;
                entry.cachedAtMs = existing.cachedAtMs;
                entry.lastAccessedMs = existing.lastAccessedMs;
                entry.isDownloaded = true;
            } else {
                deleteFile(existing.localPath);
            }
            // The footer is decided separately, so a changed footer hash replaces only the footer.
            if (existing.footerMd5Hash.equals(entry.footerMd5Hash) && existing.isFooterDownloaded
                    && new File(existing.footerLocalPath).exists()) {
                entry.footerLocalPath = existing.footerLocalPath;
                entry.isFooterDownloaded = true;
            } else {
                deleteFile(existing.footerLocalPath);
            }
        }
        // Saved even when nothing changed, so the row exists before its download is attempted.
        dao.upsert(entry);
        return entry;
    }

    private static boolean needsFooter(CacheEntry e) {
        // False when the server sent no footer URL. Otherwise true until a footer file exists on
        // disk.
        return !e.footerUrl.isEmpty() && (!e.isFooterDownloaded || !new File(e.footerLocalPath).exists());
    }

    private static boolean needsDownload(CacheEntry e) {
        return !e.isDownloaded || !new File(e.localPath).exists() || needsFooter(e);
    }

    private static String fileName(String name, String url) {
        // The extension comes from the last path segment, after its last dot: clip.v2.mp4 gives
        // .mp4. With no dot, or no segment, the bare name is used.
        String last = Uri.parse(url).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        return dot < 0 ? name : name + last.substring(dot);
    }

    private static void deleteFile(String path) {
        // Empty paths are skipped, and the result of delete is ignored.
        if (!path.isEmpty()) {
            new File(path).delete();
        }
    }

    private void download(String url, File file) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // A non-2xx response throws before the file is touched. Otherwise the body streams into
        // the file, replacing its contents.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " em " + url);
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
        }
        Log.d(TAG, "Baixado: " + url + " → " + file.getName());
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    private void fail(String message) {
        Log.e(TAG, message);
        // Each listener gets onError and then onSyncCompleted(false), on the main thread.
        post(() -> {
            for (MediaCacheListener l : listeners) {
                l.onError(message);
                l.onSyncCompleted(false);
            }
        });
    }

    // ── Tipos ────────────────────────────────────────────────────────────────

    public interface MediaCacheListener {
        /**
         * Calls arrive on the main thread, since every notification is posted through mainHandler.
         */
        void onError(String error);
        void onMediaAvailable(List<MediaMetadata> mediaList);
        void onSyncCompleted(boolean success);
        void onSyncProgress(int downloaded, int total);
        void onSyncStarted();
    }

    public static class MediaMetadata {
        public final String id;
        public final boolean isDownloaded;
        public final String localPath;

        MediaMetadata(String id, boolean isDownloaded, String localPath) {
            this.id = id;
            this.isDownloaded = isDownloaded;
            this.localPath = localPath;
        }
    }

    /**
     * Fields come from CacheEntry: type from mimeType, originalUrl from mediaUrl, fileSize from
     * fileSizeBytes, lastAccessed from lastAccessedMs.
     */
    public static class CachedMediaItem {
        public final String id;
        public final String title;
        public final String type;
        public final String localPath;
        public final String originalUrl;
        public final long fileSize;
        public final int displayDuration;
        public final long lastAccessed;

        CachedMediaItem(String id, String title, String type, String localPath, String originalUrl,
                        long fileSize, int displayDuration, long lastAccessed) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.localPath = localPath;
            this.originalUrl = originalUrl;
            this.fileSize = fileSize;
            this.displayDuration = displayDuration;
            this.lastAccessed = lastAccessed;
        }
    }
}
