/*
 * Tests that the player's remote-command path works end to end under Robolectric, with a
 * MockWebServer in place of the API whose base URL goes into the default preferences before each
 * test. Each test sets screen_id and the command-list response, then startPlayer builds
 * MainActivity and the RemoteCommandService it asked Android to start. nextCommandRequest then
 * reads the GET and POST requests the service sent. Every test must call startPlayer, because
 * tearDown destroys the service and activity it stores.
 */
package br.com.tellenex.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandServiceTest {
    /**
     * The first test notes this file's size before starting and reads only the bytes added after
     * it, so text from earlier runs does not matter.
     */
    private static final Path DEVICE_LOG = Path.of("target/device.log");

    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because dispatch runs on the MockWebServer thread while the test thread swaps in
     * new responses between polls.
     */
    private volatile MockResponse commandsResponse = new MockResponse().setBody("[]");
    private ActivityController<MainActivity> activity;
    private ServiceController<RemoteCommandService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Matches the service's list request, e.g. GET /screens/tela-1/commands;
                // "/commands/c7" does not end this way, so it falls through to the next check.
                if (path.endsWith("/commands")) return commandsResponse;
                // Any status report such as POST /commands/c7 gets an empty JSON object as its
                // acknowledgement.
                if (path.startsWith("/commands/")) return new MockResponse().setBody("{}");
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // commit() writes synchronously, so the URL is stored before MainActivity or the service
        // reads it.
        prefs().edit().putString("api_base_url", server.url("/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        activity.pause().stop().destroy();
        server.shutdown();
        TestSupport.resetDatabase();
    }

    @Test
    public void pendingRestartReachesTheDeviceAndIsConfirmed() throws Exception {
        prefs().edit().putString("screen_id", "tela-1").commit();
        commandsResponse = new MockResponse().setBody("[{\"id\":\"c7\",\"command_type\":\"restart\"}]");
        long logSize = Files.exists(DEVICE_LOG) ? Files.size(DEVICE_LOG) : 0;
        startPlayer();

        RecordedRequest get = nextCommandRequest();
        assertEquals("GET /screens/tela-1/commands", get.getMethod() + " " + get.getPath());
        RecordedRequest post = nextCommandRequest();
        assertEquals("POST /commands/c7", post.getMethod() + " " + post.getPath());
        assertEquals("executed", new JSONObject(post.getBody().readUtf8()).getString("status"));

        // Runs the tasks queued on the main looper so the broadcast the service posted there is
        // delivered and recorded.
        shadowOf(getMainLooper()).idle();
        Intent broadcast = commandBroadcasts().get(0);
        assertEquals("restart", broadcast.getStringExtra(MainActivity.EXTRA_COMMAND_TYPE));
        // The broadcast must be limited to the app's own package, not sent to every receiver.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcast.getPackage());
        String device = new String(Files.readAllBytes(DEVICE_LOG), StandardCharsets.UTF_8).substring((int) logSize);
        assertEquals("device: su -c reboot\n", device);
        // The restart path must set this flag before the device is rebooted.
        assertTrue(prefs().getBoolean("watchdog_intentional_stop", false));
    }

    @Test
    public void withoutScreenIdNothingIsAsked() throws Exception {
        startPlayer();
        // With no screen_id, nextCommandRequest waits its 2 s and returns null because no command
        // request arrived.
        assertNull(nextCommandRequest());
    }

    @Test
    public void serverErrorAndUnreadableBodyBroadcastNothingAndTheNextPollAsksAgain() throws Exception {
        prefs().edit().putString("screen_id", "tela-1").commit();
        commandsResponse = new MockResponse().setResponseCode(500);
        startPlayer();
        assertNotNull(nextCommandRequest());
        // The 500 reply must produce exactly one log entry under the service's tag and no
        // broadcast.
        awaitServiceLogs(1);

        commandsResponse = new MockResponse().setBody("not json");
        // Moving the main looper's clock forward 30 s is enough for the service's next poll to
        // run, and that poll gets the unparsable body.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(nextCommandRequest());
        awaitServiceLogs(2);

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(nextCommandRequest());
        assertTrue(commandBroadcasts().isEmpty());
    }

    /**
     * The Robolectric application's default preferences, where the tests write api_base_url and
     * screen_id.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity and, as Android would, the service it asked for. */
    private void startPlayer() {
        // setup() drives the activity through create, start and resume, which is where it asks for
        // the service.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemoteCommandService.class.getName(), started.getComponent().getClassName());
        // The service is built with the activity's own intent so its extras reach onStartCommand,
        // here with flags 0 and startId 1.
        service = Robolectric.buildService(RemoteCommandService.class, started).create().startCommand(0, 1);
    }

    /** The next request about commands; the media cache's own requests are skipped. */
    private RecordedRequest nextCommandRequest() throws InterruptedException {
        RecordedRequest request;
        do {
            // Waits up to 2 s per request; null ends the loop, so a missing request makes this
            // method return null.
            request = server.takeRequest(2, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().contains("commands"));
        return request;
    }

    private static List<Intent> commandBroadcasts() {
        // Idles first so broadcasts still queued on the main looper are included.
        shadowOf(getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MainActivity.ACTION_PLAYER_COMMAND.equals(i.getAction()))
                .collect(Collectors.toList());
    }

    /** Waits until the service has logged that many problems (the okhttp callback runs on its own thread). */
    private static void awaitServiceLogs(int count) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, because the okhttp callback logs on another
        // thread.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("RemoteCommandService").size() < count; i++) {
            Thread.sleep(10);
        }
        // Checks the exact count, so an extra entry fails as well as a missing one.
        assertEquals(count, ShadowLog.getLogsForTag("RemoteCommandService").size());
        assertTrue(commandBroadcasts().isEmpty());
    }
}
