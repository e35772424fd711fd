/*
 * Tests the media cache against a MockWebServer. A sync fetches a screen's playlist, downloads
 * each listed file and footer to local files, stores one CacheDatabase row per item, and
 * dispatches cache events that events() reads back from the recorded scripts. Every bridge call is
 * made off the main thread and followed by settle, so that the manager's background executor and
 * its main-thread posts have both finished before files, rows or events are checked. Each test
 * resets the database before it starts and tears down the activity and the server after it ends.
 */
package br.com.tellenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.tellenex.player.room.CacheDatabase;
import br.com.tellenex.player.room.CacheEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The media cache through MainActivity and its bridge; the server answers in request order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class MediaCacheManagerTest {
    private static final List<String> scripts = TestSupport.RecordingWebView.SCRIPTS;

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        scripts.clear();
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
    }

    @After
    public void tearDown() throws Exception {
        // Work still on the executor is drained before the activity is destroyed.
        settle();
        controller.pause().stop().destroy();
        server.shutdown();
        TestSupport.resetDatabase();
    }

    private void serve(String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    /** Screen s1's playlist: a (with a footer) if withA, b with md5B. */
    private String playlist(boolean withA, String md5B) {
        String url = server.url("/").toString();
        // Single quotes are swapped for double quotes at the end to form JSON. For example,
        // playlist(false, "m2") is a one-element array holding only b with md5_hash m2 and
        // display_order 2.
        return ("[" + (withA ? "{'id':'a','media_url':'" + url + "a.mp4','md5_hash':'m1','display_order':1,'footer_url':'"
                + url + "a-footer.txt'}," : "") + "{'id':'b','media_url':'" + url + "b.mp4','md5_hash':'"
                + md5B + "','display_order':2}]").replace('\'', '"');
    }

    private void start(String screenId) throws Exception {
        // The screen id and base URL are stored before the activity is built, so the start-up sync
        // uses them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("screen_id", screenId)
                .putString("api_base_url", server.url("/").toString()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        settle();
        bridge = TestSupport.bridge(controller.get());
    }

    /** The start-up sync downloads a, its footer and b. */
    private void startSynced() throws Exception {
        // The responses are queued in the order the sync requests them: the playlist, a, a's
        // footer, then b, which makes four requests.
        serve(playlist(true, "m1"), "AAAA", "footer", "BB");
        start("s1");
    }

    /** Waits out the manager's executor (twice: work queues work), then its main-thread posts. */
    private void settle() throws Exception {
        // The manager's executor is reached by reflection. An empty task submitted and awaited
        // returns only after the tasks queued before it have run, and each wait is bounded at ten
        // seconds.
        ExecutorService queue = ReflectionHelpers.getField(
                ReflectionHelpers.getField(controller.get(), "mediaCacheManager"), "executor");
        for (int i = 0; i < 2; i++) {
            queue.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls off the main thread, as the WebView's JS thread does. */
    private <T> T js(Supplier<T> call) throws Exception {
        // supplyAsync runs the call on the common pool, so the bridge is called from a thread
        // other than the main one.
        return CompletableFuture.supplyAsync(call).get(10, TimeUnit.SECONDS);
    }

    private void run(Runnable call) throws Exception {
        CompletableFuture.runAsync(call).get(10, TimeUnit.SECONDS);
        settle();
    }

    private CacheEntry row(String id) throws Exception {
        // Database reads also go through js, so they run off the main thread.
        return js(() -> CacheDatabase.getInstance(app).cacheEntryDao().findById(id));
    }

    /** The cache events dispatched so far, each as "name detail". */
    private static String events() {
        // Keeps the text after the first quote, turns the detail separator into a space, and
        // strips the closing quote, brace and parentheses. For example, ...('cacheSyncCompleted',
        // {detail: {success: true}})) becomes cacheSyncCompleted {success: true}, and
        // ...('cacheSyncStarted')) becomes cacheSyncStarted.
        return scripts.stream().filter(s -> s.contains("'cache")).map(s -> s.substring(s.indexOf('\'') + 1)
                .replace("', {detail: ", " ").replaceAll("'?}?\\)\\)$", "")).toList().toString();
    }

    private static String read(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }

    @Test
    public void syncWritesFilesRowsAndEventsTheBridgeAnswersFrom() throws Exception {
        startSynced();
        // The first request the server sees is for screen s1's playlist.
        assertEquals("/screens/s1/media", server.takeRequest().getPath());
        CacheEntry a = row("a"), b = row("b");
        assertEquals("AAAA footer BB", read(a.localPath) + " " + read(a.footerLocalPath) + " " + read(b.localPath));
        String paths = new JSONObject().put("a", a.localPath).put("b", b.localPath).toString();
        // The empty cache is announced before the sync starts. Progress counts the two media items
        // but not the footer, and the final announcement carries the map from id to path.
        assertEquals("[cacheMediaAvailable {count: 0, paths: {}}, cacheSyncStarted, cacheSyncProgress {downloaded: 1, "
                + "total: 2}, cacheSyncProgress {downloaded: 2, total: 2}, cacheSyncCompleted {success: true}, "
                + "cacheMediaAvailable {count: 2, paths: " + paths + "}]", events());

        assertEquals(paths, js(bridge::getAllCachedPaths));
        assertTrue(js(bridge::getCachedMedia).startsWith("[{\"id\":\"a\""));
        // The total counts a's 4 bytes and b's 2 bytes; the 6-byte footer is left out, which gives
        // 6.
        assertEquals(6, new JSONObject(js(bridge::getCacheStatus)).getLong("totalSize"));
        // An unknown id maps to an empty string rather than being omitted.
        assertEquals(new JSONObject().put("b", b.localPath).put("zz", "").toString(),
                js(() -> bridge.getAllLocalPathsForIds("[\"b\",\"zz\"]")));
        assertEquals(a.localPath, js(() -> bridge.getLocalPath("a")));
    }

    @Test
    public void resyncKeepsUnchangedRefetchesChangedDeletesUnlistedClearEmpties() throws Exception {
        startSynced();
        CacheEntry a = row("a");
        // With the playlist unchanged, only the playlist is fetched again, so the request count
        // goes from four to five.
        serve(playlist(true, "m1"));
        run(bridge::syncCache);
        assertEquals(5, server.getRequestCount());

        // a is dropped and b's md5 changes, so the playlist and b are fetched again (seven
        // requests). a's row, file and footer are deleted, and b's file is overwritten.
        serve(playlist(false, "m2"), "BBBB");
        run(bridge::syncCache);
        assertEquals(7, server.getRequestCount());
        assertEquals("BBBB", read(row("b").localPath));
        assertNull(row("a"));
        assertFalse(new File(a.localPath).exists() || new File(a.footerLocalPath).exists());

        run(bridge::clearCache);
        // Clearing the cache empties the directory that held the media files and announces an
        // empty cache.
        assertEquals(0, new File(a.localPath).getParentFile().list().length);
        assertTrue(events().endsWith("cacheMediaAvailable {count: 0, paths: {}}]"));
    }

    @Test
    public void failedSyncsReportErrorAndFailure() throws Exception {
        // No screen id; then a 500, a non-JSON body, a file the server lacks.
        start(null);
        // With no screen id, the start-up sync has already failed, so the first pass, with a null
        // answer, checks those events without syncing again. Setting the id alone triggers no
        // sync.
        run(() -> bridge.setScreenId("s1"));
        for (MockResponse answer : new MockResponse[] {null, new MockResponse().setResponseCode(500).setBody("[]"),
                new MockResponse().setBody("<html>"), new MockResponse().setBody(playlist(true, "m1"))}) {
            if (answer != null) {
                server.enqueue(answer);
                scripts.clear();
                run(bridge::syncCache);
            }
            // Each case must end with an error event followed by a failed completion as the last
            // event.
            assertTrue(events(), events().matches(".*cacheError .*, cacheSyncCompleted \\{success: false}]"));
        }
    }

    @Test
    public void lruDroppedPastLimitThenAnnouncedAndPreloadedOnlyOnline() throws Exception {
        startSynced();
        CacheEntry a = row("a"), b = row("b");
        // a is stamped 1 and b 0, but updateLastAccessed("b") then makes b the latest. With b
        // alone filling MAX_CACHE_SIZE_BYTES, the next sync evicts a, the least recently used
        // item. An unknown id such as zz is passed without error.
        a.lastAccessedMs = 1;
        b.lastAccessedMs = 0;
        b.fileSizeBytes = MediaCacheManager.MAX_CACHE_SIZE_BYTES;
        run(() -> {
            var dao = CacheDatabase.getInstance(app).cacheEntryDao();
            dao.upsert(a);
            dao.upsert(b);
            bridge.updateLastAccessed("b");
            bridge.updateLastAccessed("zz");
        });
        serve(playlist(true, "m1"));
        run(bridge::syncCache);
        // Eviction keeps a's row but marks it not downloaded and deletes its file.
        assertFalse(row("a").isDownloaded || new File(a.localPath).exists());

        // A fresh app on the stored rows, offline.
        controller.pause().stop().destroy();
        TestSupport.resetDatabase();
        scripts.clear();
        var cm = app.getSystemService(ConnectivityManager.class);
        var network = cm.getActiveNetworkInfo();
        // With no active network, the fresh start must not reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        start(null);
        // Both rows are counted, but only b has a path because a has no file. Since no request was
        // made while offline, the request count stays at five.
        assertTrue(events().startsWith("[cacheMediaAvailable {count: 2, paths: " + new JSONObject().put("b", b.localPath)));
        assertEquals(5, server.getRequestCount());

        serve("AAAA");
        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, restarting the activity downloads the missing a from the queued AAAA body.
        controller.pause().stop().restart().start().resume();
        settle();
        assertTrue(row("a").isDownloaded && new File(a.localPath).exists());
    }
}
