/*
 * Hosts the signage player's web UI in a Capacitor bridge activity, drives native services from
 * its lifecycle, and lets page scripts and native code call each other. onCreate builds the auth,
 * kiosk, media cache and watchdog managers, registers the player-command receiver and starts the
 * WebView bridge setup. That setup retries until the WebView exists, then exposes AndroidBridge as
 * "Android" and flushes scripts queued while no WebView was known. Native-to-page traffic goes
 * through dispatchToJs on the UI thread. The page-to-native path is AndroidBridge. A 60-second
 * heartbeat chain runs between onResume and onPause. Restart and shutdown try several privileged
 * routes in order.
 */
package br.com.tellenex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.runtime.DeferredTask;

import com.getcapacitor.BridgeActivity;

import compat.ReceiverCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tasks.HeartbeatRunnable;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    private SignageAuthManager authManager;
    private KioskModeManager kioskManager;
    private MediaCacheManager mediaCacheManager;
    private WatchdogManager watchdogManager;
    /**
     * Stays null until the delayed bridge setup finds the Capacitor WebView; handleText and
     * flushPendingJsEvents treat null as "not ready yet" and queue instead of evaluating.
     */
    private WebView webView;

    // Comunicação Java → JS thread-safe
    private final Handler mainHandler = new Handler();
    /**
     * Holds scripts that arrived while webView was still null, in arrival order;
     * flushPendingJsEvents drains it once the bridge is set up.
     */
    private final List<String> pendingJsEvents = new ArrayList<>();

    // Retry limit para setupWebViewBridge
    private static final int MAX_BRIDGE_ATTEMPTS = 20;
    private static final int BRIDGE_RETRY_DELAY_MS = 1000;
    /**
     * Counts failed lookups of the WebView. With the check "bridgeAttempts <=
     * MAX_BRIDGE_ATTEMPTS", the lookup runs once plus up to 20 retries, each BRIDGE_RETRY_DELAY_MS
     * apart, before giving up.
     */
    private int bridgeAttempts = 0;

    /**
     * Wraps the script in a DeferredTask and hands it to runOnUiThread, because WebView calls must
     * happen on the UI thread. When the caller is already on the UI thread, Activity.runOnUiThread
     * runs the task immediately instead of posting it.
     */
    private void dispatchToJs(String js) {
        runOnUiThread(new DeferredTask(this, 6, js));
    }

    /**
     * Evaluates the script in the page when the WebView is known, otherwise appends it to
     * pendingJsEvents for a later flush. The null callback discards the script's result. An
     * exception is only logged, and that script is dropped rather than queued.
     */
    public static void handleText(MainActivity activity, String js) {
        if (activity.webView != null) {
            try {
                activity.webView.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.e(TAG, "Erro ao executar JavaScript", e);
            }
        } else {
            activity.pendingJsEvents.add(js);
        }
    }

    /**
     * Static entry point so code holding only the activity reference can push a script through the
     * same UI-thread dispatch.
     */
    public static void sendToJs(MainActivity activity, String js) {
        activity.dispatchToJs(js);
    }

    public static KioskModeManager getKioskManager(MainActivity activity) {
        return activity.kioskManager;
    }

    /** Heartbeat do watchdog, regravado a cada 60 s enquanto o player está em primeiro plano. */
    public static void beatHeart(MainActivity activity) {
        // Each call records one heartbeat and schedules heartbeatRunnable once more. The chain
        // lasts only while that runnable keeps coming back here, and removeCallbacks in onPause,
        // onDestroy, restart and shutdown cuts it.
        activity.watchdogManager.updateHeartbeat();
        activity.mainHandler.postDelayed(activity.heartbeatRunnable, 60_000L);
    }

    /**
     * Does nothing until the WebView is known or when nothing is queued, so calling it early or
     * twice is harmless.
     */
    private void flushPendingJsEvents() {
        if (webView == null || pendingJsEvents.isEmpty()) return;
        // The list is copied and cleared before dispatching, so a script that gets queued again
        // during dispatch goes into the live list and never into the one being iterated.
        ArrayList<String> copy = new ArrayList<>(pendingJsEvents);
        pendingJsEvents.clear();
        for (String js : copy) {
            dispatchToJs(js);
        }
    }

    /**
     * Action matched by the IntentFilter registered in onCreate; broadcasts with any other action
     * never reach playerCommandReceiver.
     */
    public static final String ACTION_PLAYER_COMMAND = "br.com.tellenex.player.PLAYER_COMMAND";
    public static final String EXTRA_COMMAND_TYPE = "command_type";

    private BroadcastReceiver playerCommandReceiver;
    /**
     * Created once per activity instance, so postDelayed and removeCallbacks always refer to the
     * same Runnable and can cancel each other's posts.
     */
    private final Runnable heartbeatRunnable = new HeartbeatRunnable(3, this);

    /**
     * Configura o bridge JavaScript com retry limit.
     * Evita recursão infinita — no máximo 20 tentativas (~20s).
     */
    private void setupWebViewBridge() {
        // Each lookup is delayed by one second. The Handler was created on the main thread with
        // the activity, so this lambda runs on the UI thread, where WebView calls are allowed.
        mainHandler.postDelayed(() -> {
            try {
                webView = getBridge().getWebView();
                if (webView != null) {
                    // Only methods of AndroidBridge marked @JavascriptInterface become callable
                    // from the page as window.Android.
                    webView.addJavascriptInterface(new AndroidBridge(), "Android");
                    // A página já carregada só vê a interface depois de recarregar
                    webView.reload();
                    Log.d(TAG, "Bridge JavaScript configurado");
                    // Scripts queued by handleText before the WebView existed are sent now, in
                    // order.
                    flushPendingJsEvents();
                } else {
                    // A null WebView counts as one failed attempt and schedules another delayed
                    // lookup. For example, if the lookup is still null on the 21st run,
                    // bridgeAttempts becomes 21 and only an error is logged.
                    bridgeAttempts++;
                    if (bridgeAttempts <= MAX_BRIDGE_ATTEMPTS) {
                        Log.w(TAG, "WebView não encontrado, tentando novamente... (" + bridgeAttempts + ")");
                        setupWebViewBridge();
                    } else {
                        Log.e(TAG, "Falha ao configurar WebView após várias tentativas");
                    }
                }
            } catch (Exception e) {
                // An exception here ends the retry chain; no further lookup is posted.
                Log.e(TAG, "Erro ao configurar bridge: " + e.getMessage());
            }
        }, BRIDGE_RETRY_DELAY_MS);
    }

    /**
     * Tries reboot routes in a fixed order and returns true as soon as one is issued without
     * throwing. True means the request went out, not that the device restarted. False only when
     * every route threw or the power service binder was null and the intent route also threw.
     * Called from the JS bridge thread, so the su wait blocks that thread, not the UI.
     */
    private boolean performRestart() {
        try {
            Log.i(TAG, "Tentando reboot via su...");
            // waitFor blocks until the su process exits. A non-zero exit code is turned into an
            // exception, so a denied root request falls through to the next route.
            Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
            int exit = proc.waitFor();
            if (exit != 0) {
                throw new java.io.IOException("su terminou com código " + exit);
            }
            return true;
        } catch (Exception e1) {
            Log.e(TAG, "Falha no reboot via su", e1);
            try {
                Log.i(TAG, "Tentando reboot via PowerManager...");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // PowerManager.reboot throws a SecurityException unless the app holds the reboot
                // permission, which sends control to the reflective routes below.
                pm.reboot(null);
                return true;
            } catch (Exception e2) {
                Log.e(TAG, "Falha no reboot via PowerManager", e2);
                try {
                    Log.i(TAG, "Tentando reboot via IPowerManager (ServiceManager)...");
                    // The hidden ServiceManager and IPowerManager APIs are reached by reflection.
                    // A failure here is only logged, and the intent route below is still tried.
                    Class<?> smClass = Class.forName("android.os.ServiceManager");
                    java.lang.reflect.Method getService = smClass.getMethod("getService", String.class);
                    Object binder = getService.invoke(null, Context.POWER_SERVICE);
                    // A null binder skips this route without returning, so control continues to
                    // the intent attempt.
                    if (binder != null) {
                        Class<?> stubClass = Class.forName("android.os.IPowerManager$Stub");
                        java.lang.reflect.Method asInterface = stubClass.getMethod("asInterface", android.os.IBinder.class);
                        Object ipm = asInterface.invoke(null, binder);
                        java.lang.reflect.Method rebootMethod = ipm.getClass().getMethod(
                            "reboot", boolean.class, String.class, boolean.class);
                        rebootMethod.invoke(ipm, false, null, false);
                        return true;
                    }
                } catch (Exception e4) {
                    Log.e(TAG, "Falha no reboot via IPowerManager", e4);
                }
                // Last resort: startActivity is called with the REBOOT action and its extras. Only
                // an exception from startActivity counts as failure.
                try {
                    Log.i(TAG, "Tentando reboot via Intent ACTION_REBOOT...");
                    Intent rebootIntent = new Intent("android.intent.action.REBOOT");
                    rebootIntent.putExtra("nowait", 1);
                    rebootIntent.putExtra("interval", 1);
                    rebootIntent.putExtra("window", 0);
                    startActivity(rebootIntent);
                    return true;
                } catch (Exception e5) {
                    Log.e(TAG, "Falha no reboot via Intent", e5);
                }
            }
        }
        // Reached only when every route above failed.
        return false;
    }

    /**
     * Power-off counterpart of performRestart with the same try-in-order contract. It runs su
     * "reboot -p", then the hidden PowerManager.shutdown, then IPowerManager, then two shutdown
     * intents, returning true at the first route that does not throw.
     */
    private boolean performShutdown() {
        try {
            Log.i(TAG, "Tentando shutdown via su...");
            // "reboot -p" powers off rather than restarts. As in performRestart, a non-zero su
            // exit code is rethrown to reach the fallbacks.
            Process proc = Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot -p"});
            int exit = proc.waitFor();
            if (exit != 0) {
                throw new java.io.IOException("su terminou com código " + exit);
            }
            return true;
        } catch (Exception e1) {
            Log.e(TAG, "Falha no shutdown via su", e1);
            try {
                Log.i(TAG, "Tentando shutdown via PowerManager (reflection)...");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // PowerManager.shutdown is not public API, so it is looked up by reflection with
                // the (boolean, String, boolean) signature. Any missing method or permission error
                // lands in the catch.
                java.lang.reflect.Method m = PowerManager.class.getMethod("shutdown", boolean.class, String.class, boolean.class);
                m.invoke(pm, false, null, false);
                return true;
            } catch (Exception e2) {
                Log.e(TAG, "Falha no shutdown via PowerManager", e2);
                try {
                    Log.i(TAG, "Tentando shutdown via IPowerManager (ServiceManager)...");
                    Class<?> smClass = Class.forName("android.os.ServiceManager");
                    java.lang.reflect.Method getService = smClass.getMethod("getService", String.class);
                    Object binder = getService.invoke(null, Context.POWER_SERVICE);
                    if (binder != null) {
                        Class<?> stubClass = Class.forName("android.os.IPowerManager$Stub");
                        java.lang.reflect.Method asInterface = stubClass.getMethod("asInterface", android.os.IBinder.class);
                        Object ipm = asInterface.invoke(null, binder);
                        java.lang.reflect.Method shutdownMethod = ipm.getClass().getMethod(
                            "shutdown", boolean.class, String.class, boolean.class);
                        shutdownMethod.invoke(ipm, false, null, false);
                        return true;
                    }
                } catch (Exception e4) {
                    Log.e(TAG, "Falha no shutdown via IPowerManager", e4);
                }
                // KEY_CONFIRM false requests shutdown without a confirmation dialog.
                // FLAG_ACTIVITY_NEW_TASK is set so the target activity starts in its own task.
                try {
                    Log.i(TAG, "Tentando shutdown via ACTION_REQUEST_SHUTDOWN...");
                    Intent shutdownIntent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
                    shutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                    shutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(shutdownIntent);
                    return true;
                } catch (Exception e3) {
                    Log.e(TAG, "Falha no shutdown via Intent", e3);
                }
                // Tried only if the public shutdown action threw, using the internal action name
                // with the same extras.
                try {
                    Log.i(TAG, "Tentando shutdown via REQUEST_SHUTDOWN (internal)...");
                    Intent internalShutdownIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                    internalShutdownIntent.putExtra("android.intent.extra.KEY_CONFIRM", false);
                    internalShutdownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(internalShutdownIntent);
                    return true;
                } catch (Exception e5) {
                    Log.e(TAG, "Falha no shutdown via intent interno", e5);
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first so the Capacitor bridge exists before anything else
        // touches it. The managers are built before kiosk mode, the cache listener and the service
        // start, because those steps use them.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainActivity criada");

        authManager = new SignageAuthManager(this);
        kioskManager = new KioskModeManager(this);
        mediaCacheManager = new MediaCacheManager(this);
        watchdogManager = new WatchdogManager(this);

        // The cache listener forwards cache events through MediaCacheEventBridge.
        // RemoteCommandService is started alongside the activity.
        kioskManager.enableKioskMode();
        mediaCacheManager.addListener(new MediaCacheEventBridge(this));
        startService(new Intent(this, RemoteCommandService.class));

        // Registrar receiver de comandos do player
        playerCommandReceiver = new PlayerReceiver(0, this);
        IntentFilter playerFilter = new IntentFilter(ACTION_PLAYER_COMMAND);
        // Android 13 introduced export flags for receivers registered at runtime, so from TIRAMISU
        // on registration goes through the compat helper; older releases use the plain overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiverCompat(this, playerCommandReceiver, playerFilter);
        } else {
            registerReceiver(playerCommandReceiver, playerFilter);
        }

        Log.i(TAG, "Serviços iniciados");
        // Started last, so the first WebView lookup happens one second after every manager and
        // receiver is in place.
        setupWebViewBridge();
    }

    @Override
    public void onDestroy() {
        // Teardown runs in reverse of setup. The heartbeat is cancelled, the watchdog stopped, the
        // receiver unregistered, the cache released, and kiosk mode switched off only if it is
        // still on.
        super.onDestroy();
        mainHandler.removeCallbacks(heartbeatRunnable);

        if (watchdogManager != null) {
            watchdogManager.stop();
        }
        if (playerCommandReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the catch keeps
                // that from aborting the rest of the teardown.
                unregisterReceiver(playerCommandReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Erro ao desregistrar playerCommandReceiver", e);
            }
        }
        if (mediaCacheManager != null) {
            mediaCacheManager.destroy();
        }
        if (kioskManager != null && kioskManager.isKioskModeEnabled()) {
            kioskManager.disableKioskMode();
        }
        Log.d(TAG, "MainActivity destruída");
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // While kiosk mode is on, HOME and BACK go to the kiosk manager, and MENU and APP_SWITCH
        // are swallowed. Returning true stops the default handling for these keys. Any other key,
        // or any key while kiosk mode is off, gets normal handling.
        if (kioskManager != null && kioskManager.isKioskModeEnabled()) {
            if (keyCode == android.view.KeyEvent.KEYCODE_HOME) {
                kioskManager.handleHomeButton();
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                kioskManager.handleBackButton();
                return true;
            }
            if (keyCode == android.view.KeyEvent.KEYCODE_MENU ||
                    keyCode == android.view.KeyEvent.KEYCODE_APP_SWITCH) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the heartbeat chain while the activity is not in the foreground.
        mainHandler.removeCallbacks(heartbeatRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kiosk mode and the watchdog are turned on again at every resume, not only in onCreate.
        if (kioskManager != null) {
            kioskManager.enableKioskMode();
        }
        if (watchdogManager != null) {
            watchdogManager.start();
        }
        // Removing before posting keeps a single heartbeat chain even when onResume runs twice
        // without an onPause. The first beat comes 60 s after resuming.
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.postDelayed(heartbeatRunnable, 60_000L);
    }

    @Override
    public void onStart() {
        super.onStart();

        // With stored credentials, the screen ID goes to the media cache and the last login is
        // updated. A DeferredTask carrying the credentials is then scheduled 2000 ms later on the
        // main thread. Without credentials, only the cache sync below runs.
        if (authManager.isAuthenticated()) {
            final SignageAuthManager.AuthCredentials credentials = authManager.getSavedCredentials();
            if (credentials != null) {
                Log.d(TAG, "Credenciais encontradas, configurando screen ID: " + credentials.screenId);
                
                mediaCacheManager.setScreenId(credentials.screenId);
                authManager.updateLastLogin();

                mainHandler.postDelayed(new DeferredTask(this, 5, credentials), 2000);
            }
        }

        if (mediaCacheManager != null) {
            // The cache is synced on every start; preloading is attempted only when the network is
            // reported available.
            mediaCacheManager.syncMediaCache();
            if (mediaCacheManager.isNetworkAvailable()) {
                Log.d(TAG, "Iniciando pré-carregamento de cache...");
                mediaCacheManager.preloadCache();
            }
        }
    }

    /**
     * Sends the stored email, screen code and screen ID to the page as an
     * "androidCredentialsAvailable" CustomEvent. The script is routed through dispatchToJs, so it
     * is queued if the WebView is not ready yet.
     */
    public static void handleCredentials(MainActivity activity, SignageAuthManager.AuthCredentials credentials) {
        try {
            // JSONObject.quote wraps each value in double quotes and escapes it, so a value such
            // as a"b becomes "a\"b" and stays one string literal. The window.dispatchEvent check
            // makes the script do nothing where that function is missing.
            String js = "if (window.dispatchEvent) { " +
                    "  window.dispatchEvent(new CustomEvent('androidCredentialsAvailable', { " +
                    "    detail: { " +
                    "      email: " + JSONObject.quote(credentials.email) + ", " +
                    "      screenCode: " + JSONObject.quote(credentials.screenCode) + ", " +
                    "      screenId: " + JSONObject.quote(credentials.screenId) + " " +
                    "    } " +
                    "  })); " +
                    "}";
            activity.dispatchToJs(js);
            Log.d(TAG, "Notificação de credenciais enviada ao JavaScript");
        } catch (Exception e) {
            Log.e(TAG, "Erro ao notificar JavaScript sobre credenciais", e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus, for example after a system dialog, turns kiosk mode on again.
        // Losing focus changes nothing.
        if (hasFocus && kioskManager != null) {
            kioskManager.enableKioskMode();
        }
    }

    /**
     * Exposed to page scripts as window.Android. Its methods are invoked on a WebView background
     * thread, not the UI thread, which is why the kiosk toggles are posted with runOnUiThread.
     */
    public class AndroidBridge {

        public MainActivity getMainActivity() {
            return MainActivity.this;
        }

        /**
         * Applies the ID to the cache manager immediately and persists it under "screen_id", the
         * same key getScreenId reads back.
         */
        @JavascriptInterface
        public void setScreenId(String screenId) {
            Log.d(TAG, "Configurando screen ID: " + screenId);
            if (mediaCacheManager != null) {
                mediaCacheManager.setScreenId(screenId);
            }
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("screen_id", screenId).apply();
        }

        @JavascriptInterface
        public void syncCache() {
            Log.d(TAG, "Sincronização manual de cache solicitada");
            mediaCacheManager.syncMediaCache();
        }

        @JavascriptInterface
        public void clearCache() {
            Log.d(TAG, "Limpeza de cache solicitada");
            mediaCacheManager.clearCache();
        }

        /**
         * Serializes every cached item into a JSON array of objects with the eight fields below.
         * It returns "[]" if serialization throws, so the caller always gets a parseable array
         * string.
         */
        @JavascriptInterface
        public String getCachedMedia() {
            try {
                java.util.List<MediaCacheManager.CachedMediaItem> cachedItems =
                        mediaCacheManager.getCachedMedia();
                JSONArray result = new JSONArray();
                for (MediaCacheManager.CachedMediaItem item : cachedItems) {
                    JSONObject cachedObj = new JSONObject();
                    cachedObj.put("id", item.id);
                    cachedObj.put("title", item.title);
                    cachedObj.put("type", item.type);
                    cachedObj.put("localPath", item.localPath);
                    cachedObj.put("originalUrl", item.originalUrl);
                    cachedObj.put("fileSize", item.fileSize);
                    cachedObj.put("displayDuration", item.displayDuration);
                    cachedObj.put("lastAccessed", item.lastAccessed);
                    result.put(cachedObj);
                }
                Log.d(TAG, "Retornando " + cachedItems.size() + " itens de cache");
                return result.toString();
            } catch (org.json.JSONException e) {
                Log.e(TAG, "Erro ao serializar cache: " + e.getMessage());
                return "[]";
            }
        }

        /**
         * Builds a status object from one snapshot of the cached list. For example, items of 1000
         * and 2500 bytes give itemCount 2 and totalSize 3500. A serialization error returns "{}".
         */
        @JavascriptInterface
        public String getCacheStatus() {
            try {
                java.util.List<MediaCacheManager.CachedMediaItem> currentItems =
                        mediaCacheManager.getCachedMedia();
                JSONObject result = new JSONObject();
                result.put("itemCount", currentItems.size());
                result.put("isOnline", mediaCacheManager.isNetworkAvailable());
                // Always reported as false; nothing here tracks a running sync.
                result.put("syncInProgress", false);
                long totalSize = 0;
                for (MediaCacheManager.CachedMediaItem item : currentItems) {
                    totalSize += item.fileSize;
                }
                result.put("totalSize", totalSize);
                return result.toString();
            } catch (org.json.JSONException e) {
                Log.e(TAG, "Erro ao obter status do cache: " + e.getMessage());
                return "{}";
            }
        }

        @JavascriptInterface
        public void updateLastAccessed(String mediaId) {
            Log.d(TAG, "Atualizando último acesso para: " + mediaId);
            mediaCacheManager.updateLastAccessed(mediaId);
        }

        @JavascriptInterface
        public String getAllCachedPaths() {
            try {
                java.util.List<MediaCacheManager.CachedMediaItem> cachedItems =
                        mediaCacheManager.getCachedMedia();
                JSONObject result = new JSONObject();
                for (MediaCacheManager.CachedMediaItem item : cachedItems) {
                    if (item.localPath != null && !item.localPath.isEmpty()) {
                        File f = new File(item.localPath);
                        if (f.exists()) {
                            result.put(item.id, item.localPath);
                        }
                    }
                }
                Log.d(TAG, "[OfflineCache] getAllCachedPaths → " + result.length() + " entradas");
                return result.toString();
            } catch (JSONException e) {
                Log.e(TAG, "[OfflineCache] getAllCachedPaths erro: " + e.getMessage());
                return "{}";
            }
        }

        @JavascriptInterface
        public String getAllLocalPathsForIds(String idsJson) {
            try {
                JSONArray idsArray = new JSONArray(idsJson);
                List<String> idsList = new ArrayList<>();
                for (int i = 0; i < idsArray.length(); i++) {
                    idsList.add(idsArray.getString(i));
                }
                // The DAO lookup runs synchronously on the calling JS bridge thread.
                List<br.com.tellenex.player.room.CacheEntry> entries = mediaCacheManager.getDao().findAllByIds(idsList);
                JSONObject result = new JSONObject();
                // Every requested id is first set to the empty string, so ids without a usable
                // entry still appear in the result.
                for (String id : idsList) {
                    result.put(id, "");
                }
                // Only entries marked downloaded whose non-empty path exists on disk overwrite the
                // empty default.
                for (br.com.tellenex.player.room.CacheEntry entry : entries) {
                    if (entry.isDownloaded && entry.localPath != null && !entry.localPath.isEmpty()) {
                        File f = new File(entry.localPath);
                        if (f.exists()) {
                            result.put(entry.id, entry.localPath);
                        }
                    }
                }
                Log.d(TAG, "[OfflineCache] getAllLocalPathsForIds: " + idsList.size() + " ids, " + entries.size() + " entries encontradas");
                return result.toString();
            } catch (JSONException e) {
                Log.e(TAG, "[OfflineCache] getAllLocalPathsForIds erro: " + e.getMessage());
                return "{}";
            }
        }

        @JavascriptInterface
        public String getLocalPath(String id) {
            try {
                br.com.tellenex.player.room.CacheEntry entry = mediaCacheManager.getDao().findById(id);
                if (entry != null && entry.isDownloaded && entry.localPath != null && !entry.localPath.isEmpty()) {
                    File f = new File(entry.localPath);
                    if (f.exists()) {
                        Log.d(TAG, "[OfflineCache] getLocalPath(" + id + ") → " + entry.localPath);
                        return entry.localPath;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "[OfflineCache] getLocalPath erro: " + e.getMessage());
            }
            return "";
        }

        @JavascriptInterface
        public String getSavedCredentials() {
            try {
                SignageAuthManager.AuthCredentials creds = authManager.getSavedCredentials();
                if (creds != null) {
                    JSONObject result = new JSONObject();
                    result.put("email", creds.email);
                    result.put("password", creds.password);
                    result.put("screenCode", creds.screenCode);
                    result.put("screenId", creds.screenId);
                    return result.toString();
                }
            } catch (org.json.JSONException e) {
                Log.e(TAG, "Erro ao serializar credenciais: " + e.getMessage());
            }
            return "{}";
        }

        @JavascriptInterface
        public void saveAuthCredentials(String email, String password, String screenCode, String screenId) {
            Log.d(TAG, "Salvando credenciais de autenticação para: " + screenCode);
            authManager.saveCredentials(email, password, screenCode, screenId);
        }

        @JavascriptInterface
        public void clearAuthCredentials() {
            Log.d(TAG, "Limpando credenciais de autenticação");
            authManager.clearCredentials();
        }

        @JavascriptInterface
        public void enableKioskMode() {
            Log.d(TAG, "Ativando modo kiosk via JavaScript");
            // Kiosk changes touch the window, so the toggle is posted to the UI thread instead of
            // running on the bridge thread.
            runOnUiThread(new KioskToggleRunnable(this, 1));
        }

        @JavascriptInterface
        public void disableKioskMode() {
            Log.d(TAG, "Desativando modo kiosk via JavaScript");
            runOnUiThread(new KioskToggleRunnable(this, 0));
        }

        @JavascriptInterface
        public boolean isKioskModeEnabled() {
            return kioskManager.isKioskModeEnabled();
        }

        @JavascriptInterface
        public boolean isAuthenticated() {
            return authManager.isAuthenticated();
        }

        // Código e ID da tela para o JavaScript

        @JavascriptInterface
        public String getScreenCode() {
            String code = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this)
                .getString("screen_code", "");
            // getString already returns "" for a missing key; the extra check guarantees the page
            // never receives null.
            return (code != null) ? code : "";
        }

        @JavascriptInterface
        public void setScreenCode(String screenCode) {
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                .edit()
                .putString("screen_code", screenCode)
                .apply();
        }

        @JavascriptInterface
        public String getScreenId() {
            String id = PreferenceManager
                .getDefaultSharedPreferences(MainActivity.this)
                .getString("screen_id", "");
            return (id != null) ? id : "";
        }

        @JavascriptInterface
        public boolean restart() {
            Log.i(TAG, "Restart solicitado via JavaScript");
            if (watchdogManager != null) {
                watchdogManager.markIntentionalStop();
            }
            mainHandler.removeCallbacks(heartbeatRunnable);
            return performRestart();
        }

        @JavascriptInterface
        public boolean shutdown() {
            Log.i(TAG, "Shutdown solicitado via JavaScript");
            if (watchdogManager != null) {
                watchdogManager.markIntentionalStop();
            }
            mainHandler.removeCallbacks(heartbeatRunnable);
            return performShutdown();
        }

        // Device Token

        @JavascriptInterface
        public void saveDeviceToken(String deviceToken) {
            Log.d(TAG, "Salvando device token");
            authManager.saveDeviceToken(deviceToken);
        }

        @JavascriptInterface
        public String getDeviceToken() {
            String token = authManager.getDeviceToken();
            // A missing token is returned as the empty string, so page code can test its length
            // instead of checking for null.
            return (token != null) ? token : "";
        }

        @JavascriptInterface
        public boolean hasDeviceToken() {
            return authManager.hasDeviceToken();
        }

        @JavascriptInterface
        public void clearDeviceToken() {
            Log.d(TAG, "Limpando device token");
            authManager.clearDeviceToken();
        }
    }
}
