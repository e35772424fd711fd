/*
 * Drives MainActivity under Robolectric through its lifecycle, its JavaScript bridge, broadcasts,
 * key events and the watchdog receiver. Before each test the shared database and the recorded
 * script list are reset, the API base URL is pointed at a local port, and the device log is
 * deleted, so no test sees another's state. start builds and resumes the activity, then advances
 * the main looper by one second so the delayed bridge set-up has run before the bridge is fetched.
 * fromJs makes bridge calls from a worker thread and afterwards runs what they posted to the main
 * thread.
 */
package br.com.tellenex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class MainActivityTest {
    /**
     * The restart tests read this file to see which command line was run. It is deleted before
     * each test so an earlier command cannot match.
     */
    private static final Path DEVICE_LOG = Paths.get("target", "device.log");

    private Application app;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.RecordingWebView.SCRIPTS.clear();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Nothing listens there: no test reaches a real server.
        prefs.edit().putString("api_base_url", "http://localhost:9/").commit();
        Files.deleteIfExists(DEVICE_LOG);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetDatabase();
    }

    private void start() {
        // setup runs create, start, postCreate, resume and visible, so the activity is already
        // resumed when the looper is advanced.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The bridge is read only after the one-second set-up has run; start-up alone does not run
        // delayed tasks.
        idle(1);
        bridge = TestSupport.bridge(activity);
    }

    private static void idle(long seconds) {
        // Advances the looper's clock and runs every task that falls due in that time, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Calls the bridge from another thread, as a WebView's JS thread does, then runs what it posted. */
    private static <T> T fromJs(Callable<T> call) throws Exception {
        // get blocks until the call returns. If the call threw, get rethrows the failure wrapped
        // in ExecutionException, which fails the test.
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        T value = result.get();
        // Work the bridge posted to the main thread runs here, so assertions made after fromJs see
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void startRegistersBridgeKioskReceiverServiceAndAlarm() {
        start();
        assertNotNull(bridge);
        // The page loaded before the 1 s set-up: it sees "Android" only once reloaded.
        assertEquals(1, shadowOf(activity.getBridge().getWebView()).getReloadInvocations());
        // Kiosk mode is already on after a plain start.
        assertTrue(bridge.isKioskModeEnabled());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r ->
                r.broadcastReceiver instanceof PlayerReceiver
                        && r.intentFilter.hasAction(MainActivity.ACTION_PLAYER_COMMAND)));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RemoteCommandService.class.getName(), service.getComponent().getClassName());
        // Start also schedules the watchdog alarm.
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void credentialsAreSavedReadAndCleared() throws Exception {
        start();
        // The email and password come back together as JSON, while the screen code and screen id
        // are read back separately.
        fromJs(() -> { bridge.saveAuthCredentials("a@b.c", "pw", "CODE", "tela-1"); return null; });
        assertTrue(bridge.isAuthenticated());
        JSONObject saved = new JSONObject(bridge.getSavedCredentials());
        assertEquals("a@b.c", saved.getString("email"));
        assertEquals("pw", saved.getString("password"));
        assertEquals("CODE", bridge.getScreenCode());
        assertEquals("tela-1", bridge.getScreenId());

        // An empty email leaves the player unauthenticated even though the other fields are set.
        bridge.saveAuthCredentials("", "pw", "CODE", "tela-1");
        assertFalse(bridge.isAuthenticated());

        bridge.clearAuthCredentials();
        assertFalse(bridge.isAuthenticated());
        // After clearing, the credentials read as an empty JSON object and the screen id as an
        // empty string rather than null.
        assertEquals("{}", bridge.getSavedCredentials());
        assertEquals("", bridge.getScreenId());
    }

    @Test
    public void startWithSavedCredentialsTellsJsTwoSecondsLater() {
        // The double quotes test escaping: the value CO"DE must reach the script as screenCode:
        // "CO\"DE".
        new SignageAuthManager(app).saveCredentials("a@b.c", "p\"w", "CO\"DE", "tela-1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // One second after start the credentials event has not been sent yet; it appears only once
        // the second second has passed.
        idle(1);
        assertFalse(TestSupport.RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("androidCredentialsAvailable")));
        idle(1);
        String event = TestSupport.RecordingWebView.SCRIPTS.stream()
                .filter(s -> s.contains("androidCredentialsAvailable")).findFirst().orElse("");
        assertTrue(event, event.contains("email: \"a@b.c\"") && event.contains("screenCode: \"CO\\\"DE\"")
                && event.contains("screenId: \"tela-1\""));
    }

    @Test
    public void deviceTokenRoundTrip() {
        start();
        assertFalse(bridge.hasDeviceToken());
        assertEquals("", bridge.getDeviceToken());
        bridge.saveDeviceToken("tok-1");
        assertTrue(bridge.hasDeviceToken());
        assertEquals("tok-1", bridge.getDeviceToken());
        bridge.clearDeviceToken();
        assertFalse(bridge.hasDeviceToken());
    }

    @Test
    public void kioskTogglesFromJsAndGuardsKeysOnlyWhileEnabled() throws Exception {
        ComponentName admin = new ComponentName(app, KioskDeviceAdminReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // Making the app the device owner lets start set the lock-task packages to this app alone.
        shadowOf(dpm).setDeviceOwner(admin);
        start();
        assertArrayEquals(new String[]{app.getPackageName()}, dpm.getLockTaskPackages(admin));
        // While kiosk mode is on, Back, Home and Menu are each consumed.
        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }

        // Disabling kiosk mode from JS ends lock task, and Home and Menu are then no longer
        // consumed.
        fromJs(() -> { bridge.disableKioskMode(); return null; });
        assertFalse(bridge.isKioskModeEnabled());
        assertFalse(shadowOf(activity).isLockTask());
        for (int key : new int[]{KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MENU}) {
            assertFalse(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }

        fromJs(() -> { bridge.enableKioskMode(); return null; });
        assertTrue(bridge.isKioskModeEnabled());
    }

    @Test
    public void restartAndShutdownAskTheDeviceAndStopTheWatchdog() throws Exception {
        // The three routes to a device command are the bridge's restart, the bridge's shutdown,
        // and a player-command broadcast of type restart sent within this package.
        List<Consumer<MainActivity>> paths = List.of(
                a -> bridge.restart(),
                a -> bridge.shutdown(),
                a -> a.sendBroadcast(new Intent(MainActivity.ACTION_PLAYER_COMMAND)
                        .putExtra(MainActivity.EXTRA_COMMAND_TYPE, "restart").setPackage(a.getPackageName())));
        // Restart and the broadcast both run a plain reboot; shutdown adds -p.
        String[] expected = {"su -c reboot", "su -c reboot -p", "su -c reboot"};
        for (int i = 0; i < paths.size(); i++) {
            start();
            assertNotNull(alarms().peekNextScheduledAlarm());
            // The heartbeat is set to 1 before the command runs. It must still be 1 after 61
            // seconds, which shows the per-minute heartbeat stopped once the stop was recorded.
            prefs.edit().putLong(WatchdogManager.PREF_HEARTBEAT_MS, 1L).commit();
            paths.get(i).accept(activity);
            // idle(0) runs only tasks that are already due, and that is enough for the command to
            // reach the log.
            idle(0);
            assertTrue(Files.readString(DEVICE_LOG).contains(expected[i]));
            assertTrue(prefs.getBoolean(WatchdogManager.PREF_INTENTIONAL_STOP, false));
            // The command records an intentional stop and cancels the watchdog alarm, so the
            // watchdog has nothing left to fire.
            assertNull(alarms().peekNextScheduledAlarm());
            idle(61);
            assertEquals(1L, prefs.getLong(WatchdogManager.PREF_HEARTBEAT_MS, 0));
            // Each pass destroys its activity and resets the database and the log, so the next
            // start schedules a fresh alarm and writes a fresh log.
            controller.pause().stop().destroy();
            TestSupport.resetDatabase();
            Files.deleteIfExists(DEVICE_LOG);
        }
    }

    @Test
    public void aDeviceDenyingRootFallsBackToPowerManager() throws Exception {
        // While this file exists, root is refused, so restart and shutdown fall back to
        // PowerManager. The finally block deletes the file so other tests still get root.
        Path denied = Files.createFile(Paths.get("target", "su-denied"));
        try {
            start();
            assertTrue(bridge.restart());
            // restart still reports true, having rebooted once through PowerManager.
            assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
            assertTrue(bridge.shutdown());
            // The shutdown fallback can only be observed through its log message.
            assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                    .anyMatch(log -> log.msg.startsWith("Tentando shutdown via PowerManager")));
        } finally {
            Files.delete(denied);
        }
    }

    @Test
    public void heartbeatIsRewrittenEveryMinuteOnlyWhileResumed() {
        start();
        // Each minute the heartbeat is reset to 1 and must be rewritten with a larger value within
        // the next 60 seconds.
        for (int minute = 0; minute < 2; minute++) {
            prefs.edit().putLong(WatchdogManager.PREF_HEARTBEAT_MS, 1L).commit();
            idle(60);
            assertTrue(prefs.getLong(WatchdogManager.PREF_HEARTBEAT_MS, 0) > 1L);
        }
        // Once the activity is paused, the heartbeat is not rewritten for three minutes.
        controller.pause();
        prefs.edit().putLong(WatchdogManager.PREF_HEARTBEAT_MS, 1L).commit();
        idle(180);
        assertEquals(1L, prefs.getLong(WatchdogManager.PREF_HEARTBEAT_MS, 0));
    }

    @Test
    public void watchdogTickRelaunchesOnlyAStalePlayer() {
        long now = System.currentTimeMillis();
        // heartbeat (null = none), intentional stop, action, exact grant, relaunch expected, alarm expected
        Object[][] cases = {
                {null, false, WatchdogManager.ACTION_WATCHDOG_ALARM, true, true, true},
                {now - WatchdogManager.STALE_THRESHOLD_MS - 1000, false, WatchdogManager.ACTION_WATCHDOG_ALARM, true, true, true},
                {now, false, WatchdogManager.ACTION_WATCHDOG_ALARM, false, false, true},
                {null, true, WatchdogManager.ACTION_WATCHDOG_ALARM, true, false, false},
                {null, false, "other.ACTION", true, false, false},
        };
        for (Object[] c : cases) {
            SharedPreferences.Editor editor = prefs.edit().clear();
            if (c[0] != null) editor.putLong(WatchdogManager.PREF_HEARTBEAT_MS, (Long) c[0]);
            editor.putBoolean(WatchdogManager.PREF_INTENTIONAL_STOP, (Boolean) c[1]).commit();
            ShadowAlarmManager.setCanScheduleExactAlarms((Boolean) c[3]);
            // Drains every alarm and started activity left by earlier cases, so the checks below
            // see only what this onReceive did.
            while (alarms().getNextScheduledAlarm() != null) { }
            while (shadowOf(app).getNextStartedActivity() != null) { }

            // Take the second row: the heartbeat is one second past STALE_THRESHOLD_MS and no stop
            // was recorded, so the watchdog action relaunches MainActivity and reschedules. The
            // third row has a fresh heartbeat and no exact-alarm grant, so it only reschedules,
            // with an alarm not allowed while idle. An intentional stop or a different action does
            // neither.
            new WatchdogReceiver().onReceive(app, new Intent((String) c[2]));

            Intent launched = shadowOf(app).getNextStartedActivity();
            assertEquals(c[4], launched != null);
            if (launched != null) {
                assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                // Only the three launch flags are compared; the intent may carry other flags as
                // well.
                assertEquals(flags, launched.getFlags() & flags);
            }
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            assertEquals(c[5], alarm != null);
            if (alarm != null) {
                // Whether the alarm is allowed while idle tracks the grant: it is allowed with the
                // grant and not allowed without it.
                assertEquals("exact alarm only with the grant", c[3], alarm.isAllowWhileIdle());
            }
        }
    }

    @Test
    public void scriptsDispatchedBeforeTheWebViewAreEvaluatedInOrderOnceItIsSet() {
        // Only create runs, so the scripts are sent before the WebView is ready to evaluate them.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        MainActivity.sendToJs(activity, "first()");
        MainActivity.sendToJs(activity, "second()");
        // Running the tasks already due is not enough; first() is still held back at this point.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestSupport.RecordingWebView.SCRIPTS.contains("first()"));
        // After one second the held scripts are evaluated, with first() ahead of second().
        idle(1);
        List<String> scripts = TestSupport.RecordingWebView.SCRIPTS;
        assertTrue(scripts.contains("first()"));
        assertTrue(scripts.indexOf("first()") < scripts.indexOf("second()"));
    }
}
