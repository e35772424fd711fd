/*
 * Lets a cache manager operation run as a Runnable chosen by an integer code: 0 triggers auto
 * sync, 1 initializes the cache, 2 sends the media-available notice, 3 starts auto sync, and any
 * other value runs syncMedia.
 */
package br.com.tellenex.player;

import org.jetbrains.annotations.NotNull;

// MediaCacheManager — dispatch por ID de operação para execução em outra thread.
public final class MediaCacheTask implements Runnable {
    public final int operation;
    @NotNull
    public final MediaCacheManager cacheManager;

    public MediaCacheTask(@NotNull MediaCacheManager cacheManager, int operation) {
        this.operation = operation;
        this.cacheManager = cacheManager;
    }

    @Override
    public final void run() {
        // Codes 0 to 2 go through static methods that take the manager as an argument; code 3 and
        // the default call instance methods directly.
        switch (this.operation) {
            case 0:
                MediaCacheManager.triggerAutoSync(this.cacheManager);
                break;
            case 1:
                MediaCacheManager.initializeCache(this.cacheManager);
                break;
            case 2:
                MediaCacheManager.notifyMediaAvailable(this.cacheManager);
                break;
            case 3:
                this.cacheManager.startAutoSync();
                break;
            default:
                this.cacheManager.syncMedia();
                break;
        }
    }
}
