/*
 * Turns cache manager callbacks into window CustomEvents for the WebView: each callback logs,
 * builds a dispatchEvent script string and hands it to MainActivity.sendToJs. The events are
 * cacheError, cacheMediaAvailable, cacheSyncCompleted, cacheSyncProgress and cacheSyncStarted;
 * values sit under detail, except that the start event carries none.
 */
package br.com.tellenex.player;

import android.util.Log;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

// Encaminha eventos do MediaCacheManager para a WebView como CustomEvents JS.
// Implementa MediaCacheManager.MediaCacheListener.
public final class MediaCacheEventBridge implements MediaCacheManager.MediaCacheListener {

    @NotNull
    public final MainActivity activity;

    public MediaCacheEventBridge(@NotNull MainActivity activity) {
        this.activity = activity;
    }

    @Override public final void onError(@NotNull String error) {
        Log.e("MainActivity", "Erro no cache: " + error);
        StringBuilder sb = new StringBuilder("window.dispatchEvent(new CustomEvent('cacheError', {detail: {error: ");
        // JSONObject.quote wraps the message in double quotes and escapes characters such as
        // quotes and newlines, so the message cannot end the JS string early.
        sb.append(JSONObject.quote(error));
        sb.append("}}))");
        MainActivity.sendToJs(activity, sb.toString());
    }

    @Override public final void onMediaAvailable(@NotNull List<MediaCacheManager.MediaMetadata> mediaList) {
        Log.d("MainActivity", "Mídia disponível no cache: " + mediaList.size() + " itens");
        try {
            // Incorpora caminhos locais cacheados para o front-end resolver mídia offline. Verifica existência em disco antes de exportar.
            JSONObject pathsJson = new JSONObject();
            // count uses the full list size, while paths keeps only downloaded entries whose file
            // exists. With three items, of which one is downloaded and present on disk, detail is
            // count 3 and one path. A repeated id keeps the later path.
            for (MediaCacheManager.MediaMetadata m : mediaList) {
                if (m.isDownloaded && m.localPath != null && !m.localPath.isEmpty()) {
                    if (new File(m.localPath).exists()) {
                        pathsJson.put(m.id, m.localPath);
                    }
                }
            }
            StringBuilder sb = new StringBuilder("window.dispatchEvent(new CustomEvent('cacheMediaAvailable', {detail: {count: ");
            sb.append(mediaList.size());
            sb.append(", paths: ");
            sb.append(pathsJson.toString());
            sb.append("}}))");
            MainActivity.sendToJs(activity, sb.toString());
        } catch (JSONException e) {
            Log.e("MainActivity", "[OfflineCache] onMediaAvailable serialização falhou: " + e.getMessage());
            StringBuilder sb = new StringBuilder("window.dispatchEvent(new CustomEvent('cacheMediaAvailable', {detail: {count: ");
            sb.append(mediaList.size());
            sb.append(", paths: {}}}))");
            MainActivity.sendToJs(activity, sb.toString());
        }
    }

    @Override public final void onSyncCompleted(boolean success) {
        Log.d("MainActivity", "Sincronização de cache concluída: " + success);
        StringBuilder sb = new StringBuilder("window.dispatchEvent(new CustomEvent('cacheSyncCompleted', {detail: {success: ");
        // The boolean prints as a bare true or false, which is a valid JS literal.
        sb.append(success);
        sb.append("}}))");
        MainActivity.sendToJs(activity, sb.toString());
    }

    @Override public final void onSyncProgress(int downloaded, int total) {
        Log.d("MainActivity", "Progresso do cache: " + downloaded + "/" + total);
        StringBuilder sb = new StringBuilder("window.dispatchEvent(new CustomEvent('cacheSyncProgress', {detail: {downloaded: ");
        sb.append(downloaded);
        sb.append(", total: ");
        sb.append(total);
        sb.append("}}))");
        MainActivity.sendToJs(activity, sb.toString());
    }

    @Override public final void onSyncStarted() {
        Log.d("MainActivity", "Sincronização de cache iniciada");
        MainActivity.sendToJs(activity, "window.dispatchEvent(new CustomEvent('cacheSyncStarted'))");
    }
}
