package br.com.tellenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.tellenex.player.room.CacheDatabase;
import br.com.tellenex.player.room.CacheEntry;
import br.com.tellenex.player.room.CacheEntryDao;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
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

/** The media cache as MainActivity and its "Android" bridge drive it, against a MockWebServer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class MediaCacheManagerTest {

    /** Every script evaluated on the WebView. */
    private static final List<String> scripts = TestSupport.RecordingWebView.SCRIPTS;

    private static final String PLAYLIST = "/screens/s1/media";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Supplier<MockResponse>> routes = new ConcurrentHashMap<>();
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        scripts.clear();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                Supplier<MockResponse> route = routes.get(request.getPath());
                return route != null ? route.get() : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("api_base_url", server.url("/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            settle();
            controller.pause().stop().destroy();
        }
        jsThread.shutdown();
        server.shutdown();
        TestSupport.resetDatabase();
    }

    // ── Set-up helpers ───────────────────────────────────────────────────────

    private void serve(String path, String body) {
        routes.put(path, () -> new MockResponse().setBody(body));
    }

    /** A playlist item as the server sends it; with a footer it also has footer_url and footer_md5_hash. */
    private String item(String id, int order, String md5, boolean footer) {
        String json = "{\"id\":\"" + id + "\",\"title\":\"Item " + id + "\",\"media_url\":\"" + server.url("/files/" + id + ".mp4")
                + "\",\"mime_type\":\"video/mp4\",\"md5_hash\":\"" + md5 + "\",\"display_order\":" + order
                + ",\"display_duration\":" + (order * 10);
        if (footer) {
            json += ",\"footer_url\":\"" + server.url("/files/" + id + "-footer.txt") + "\",\"footer_md5_hash\":\"f" + md5 + "\"";
        }
        return json + "}";
    }

    private MainActivity.AndroidBridge start(String screenId) throws Exception {
        if (screenId != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("screen_id", screenId).commit();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        settle();
        return TestSupport.bridge(controller.get());
    }

    /** Starts the app on screen s1 serving items a (with footer) and b; the start-up sync downloads them. */
    private MainActivity.AndroidBridge startSynced() throws Exception {
        serve(PLAYLIST, "[" + item("a", 1, "m1", true) + "," + item("b", 2, "m1", false) + "]");
        serve("/files/a.mp4", "AAAA");
        serve("/files/a-footer.txt", "footer");
        serve("/files/b.mp4", "BB");
        return start("s1");
    }

    /**
     * Waits for the manager's background executor: a no-op submitted behind the queued work, three
     * times so that work queued by that work (preload's downloads) also runs. Then runs the
     * listener calls it posted to the main thread.
     */
    private void settle() throws Exception {
        Field managerField = MainActivity.class.getDeclaredField("mediaCacheManager");
        managerField.setAccessible(true);
        Field executorField = MediaCacheManager.class.getDeclaredField("executor");
        executorField.setAccessible(true);
        ExecutorService executor = (ExecutorService) executorField.get(managerField.get(controller.get()));
        for (int i = 0; i < 3; i++) {
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a call off the main thread, as the WebView's JS thread calls the bridge. */
    private <T> T js(Callable<T> call) throws Exception {
        return jsThread.submit(call).get(10, TimeUnit.SECONDS);
    }

    private CacheEntryDao dao() {
        return CacheDatabase.getInstance(app).cacheEntryDao();
    }

    private CacheEntry row(String id) throws Exception {
        return js(() -> dao().findById(id));
    }

    private void store(String id, long size, long lastAccessed, boolean downloaded) throws Exception {
        File dir = new File(app.getFilesDir(), "media_cache");
        dir.mkdirs();
        CacheEntry e = new CacheEntry();
        e.id = id;
        e.mediaUrl = server.url("/files/" + id + ".mp4").toString();
        e.md5Hash = "m1";
        e.fileSizeBytes = size;
        e.lastAccessedMs = lastAccessed;
        e.isDownloaded = downloaded;
        if (downloaded) {
            File file = new File(dir, id + ".mp4");
            Files.writeString(file.toPath(), id);
            e.localPath = file.getAbsolutePath();
        }
        js(() -> { dao().upsert(e); return null; });
    }

    /** Names of the cache events dispatched so far, in order. */
    private static List<String> names() {
        List<String> out = new ArrayList<>();
        for (String s : scripts) {
            int i = s.indexOf("CustomEvent('cache");
            if (i >= 0) out.add(s.substring(i + 13, s.indexOf('\'', i + 13)));
        }
        return out;
    }

    /** The detail of every dispatched event of that name (Android's org.json reads the unquoted keys). */
    private static List<JSONObject> details(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String s : scripts) {
            if (s.contains("CustomEvent('" + name + "'")) {
                int i = s.indexOf("detail: ");
                out.add(i < 0 ? new JSONObject() : new JSONObject(s.substring(i + 8, s.length() - 3)));
            }
        }
        return out;
    }

    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }

    private static String read(String path) throws Exception {
        return Files.readString(new File(path).toPath());
    }

    // ── Tests ────────────────────────────────────────────────────────────────

    @Test
    public void syncOfTwoItemsWritesFilesAndRowsAndDispatchesEvents() throws Exception {
        startSynced();

        assertEquals(Arrays.asList("cacheMediaAvailable", "cacheSyncStarted", "cacheSyncProgress",
                "cacheSyncProgress", "cacheSyncCompleted", "cacheMediaAvailable"), names());
        assertEquals(2, details("cacheSyncProgress").get(1).getInt("downloaded"));
        assertEquals(2, details("cacheSyncProgress").get(1).getInt("total"));
        assertTrue(details("cacheSyncCompleted").get(0).getBoolean("success"));

        CacheEntry a = row("a"), b = row("b");
        assertTrue(a.isDownloaded && a.isFooterDownloaded && b.isDownloaded);
        assertEquals("AAAA", read(a.localPath));
        assertEquals(4, a.fileSizeBytes);
        assertEquals("footer", read(a.footerLocalPath));
        assertEquals("BB", read(b.localPath));
        assertEquals("video/mp4", a.mimeType);
        assertEquals(10, a.displayDuration);

        JSONObject available = last(details("cacheMediaAvailable"));
        assertEquals(2, available.getInt("count"));
        assertEquals(a.localPath, available.getJSONObject("paths").getString("a"));
        assertEquals(b.localPath, available.getJSONObject("paths").getString("b"));
    }

    @Test
    public void bridgeAnswersFromTheSyncedCache() throws Exception {
        MainActivity.AndroidBridge bridge = startSynced();
        String pathA = row("a").localPath, pathB = row("b").localPath;

        JSONArray media = new JSONArray(js(bridge::getCachedMedia));
        assertEquals(2, media.length());
        JSONObject first = media.getJSONObject(0);
        assertEquals("a", first.getString("id"));
        assertEquals("Item a", first.getString("title"));
        assertEquals("video/mp4", first.getString("type"));
        assertEquals(pathA, first.getString("localPath"));
        assertEquals(server.url("/files/a.mp4").toString(), first.getString("originalUrl"));
        assertEquals(4, first.getLong("fileSize"));
        assertEquals(10, first.getInt("displayDuration"));

        JSONObject status = new JSONObject(js(bridge::getCacheStatus));
        assertEquals(2, status.getInt("itemCount"));
        assertEquals(6, status.getLong("totalSize"));
        assertTrue(status.getBoolean("isOnline"));

        JSONObject all = new JSONObject(js(bridge::getAllCachedPaths));
        assertEquals(pathA, all.getString("a"));
        assertEquals(pathB, all.getString("b"));

        JSONObject byIds = new JSONObject(js(() -> bridge.getAllLocalPathsForIds("[\"b\",\"zz\"]")));
        assertEquals(pathB, byIds.getString("b"));
        assertEquals("", byIds.getString("zz"));
        assertEquals(2, byIds.length());

        assertEquals(pathA, js(() -> bridge.getLocalPath("a")));
        assertEquals("", js(() -> bridge.getLocalPath("zz")));

        CacheEntry b = row("b");
        b.lastAccessedMs = 0;
        js(() -> { dao().upsert(b); return null; });
        js(() -> { bridge.updateLastAccessed("b"); return null; });
        assertTrue(row("b").lastAccessedMs > 0);
        js(() -> { bridge.updateLastAccessed("zz"); return null; });
        assertNull(row("zz"));
    }

    @Test
    public void resyncKeepsUnchangedRedownloadsChangedAndDeletesUnlisted() throws Exception {
        MainActivity.AndroidBridge bridge = startSynced();
        CacheEntry a = row("a");

        requested.clear();
        js(() -> { bridge.syncCache(); return null; });
        settle();
        assertEquals(Arrays.asList(PLAYLIST), requested);
        assertEquals(a.localPath, row("a").localPath);
        assertTrue(row("a").isFooterDownloaded);

        serve(PLAYLIST, "[" + item("b", 2, "m2", false) + "]");
        serve("/files/b.mp4", "BBBB");
        requested.clear();
        js(() -> { bridge.syncCache(); return null; });
        settle();
        assertEquals(Arrays.asList(PLAYLIST, "/files/b.mp4"), requested);
        CacheEntry b = row("b");
        assertEquals("BBBB", read(b.localPath));
        assertEquals(4, b.fileSizeBytes);
        assertEquals("m2", b.md5Hash);
        assertNull(row("a"));
        assertFalse(new File(a.localPath).exists());
        assertFalse(new File(a.footerLocalPath).exists());
        assertTrue(last(details("cacheSyncCompleted")).getBoolean("success"));
    }

    @Test
    public void failedSyncsReportErrorAndFailure() throws Exception {
        // The start-up sync has no screen id; then the server answers 500, then no JSON, then the
        // playlist lists a file it doesn't serve.
        MainActivity.AndroidBridge bridge = start(null);
        List<Supplier<MockResponse>> answers = Arrays.asList(
                null,
                () -> new MockResponse().setResponseCode(500),
                () -> new MockResponse().setBody("<html>erro</html>"),
                () -> new MockResponse().setBody("[" + item("a", 1, "m1", false) + "]"));
        for (Supplier<MockResponse> answer : answers) {
            if (answer != null) {
                routes.put(PLAYLIST, answer);
                scripts.clear();
                js(() -> { bridge.setScreenId("s1"); bridge.syncCache(); return null; });
                settle();
            }
            List<String> names = names();
            assertTrue(names.toString(), names.contains("cacheError"));
            assertTrue(details("cacheError").get(0).getString("error").length() > 0);
            assertFalse(last(details("cacheSyncCompleted")).getBoolean("success"));
        }
        assertFalse(row("a").isDownloaded);
    }

    @Test
    public void clearCacheRemovesFilesAndRows() throws Exception {
        MainActivity.AndroidBridge bridge = startSynced();
        CacheEntry a = row("a");

        js(() -> { bridge.clearCache(); return null; });
        settle();

        assertFalse(new File(a.localPath).exists());
        assertFalse(new File(a.footerLocalPath).exists());
        assertEquals(0, new File(a.localPath).getParentFile().list().length);
        assertTrue(js(() -> dao().findAll()).isEmpty());
        assertEquals(0, last(details("cacheMediaAvailable")).getInt("count"));
    }

    @Test
    public void syncDropsLeastRecentlyUsedPastTheLimit() throws Exception {
        store("old", MediaCacheManager.MAX_CACHE_SIZE_BYTES, 1, true);
        store("new", 1, 2, true);
        String oldPath = row("old").localPath;
        serve(PLAYLIST, "[" + item("old", 1, "m1", false) + "," + item("new", 2, "m1", false) + "]");

        start("s1");

        // (The start-up preload then asks for old.mp4 again; the server doesn't serve it.)
        assertFalse(requested.contains("/files/new.mp4"));
        assertFalse(row("old").isDownloaded);
        assertFalse(new File(oldPath).exists());
        assertTrue(row("new").isDownloaded);
        assertTrue(new File(row("new").localPath).exists());
        assertTrue(last(details("cacheSyncCompleted")).getBoolean("success"));
    }

    @Test
    public void startAnnouncesStoredRowsAndPreloadsOnlyWithNetwork() throws Exception {
        for (boolean online : new boolean[] {true, false}) {
            setUpNextStart();
            store("kept", 4, 1, true);
            store("missing", 0, 0, false);
            serve("/files/missing.mp4", "MMMM");
            if (!online) {
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }

            start(null);

            JSONObject announced = details("cacheMediaAvailable").get(0);
            assertEquals(2, announced.getInt("count"));
            assertEquals(row("kept").localPath, announced.getJSONObject("paths").getString("kept"));
            assertEquals(online, requested.contains("/files/missing.mp4"));
            assertEquals(online, row("missing").isDownloaded);
        }
    }

    /** Between the two starts of one test: drop the first app's activity, requests and database. */
    private void setUpNextStart() throws Exception {
        if (controller != null) {
            settle();
            controller.pause().stop().destroy();
            controller = null;
        }
        TestSupport.resetDatabase();
        app.deleteDatabase("media_cache.db");
        requested.clear();
        scripts.clear();
    }
}
