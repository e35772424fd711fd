package br.com.tellenex.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the player as a host would (not a test: surefire skips it; see the README's start command).
 * Robolectric needs its sandbox, so main() runs {@link #run()} through JUnit. Each line on standard
 * input is a call on the "Android" object, e.g. {@code setScreenId tela-1}, made from a background
 * thread as a WebView's JS thread does; {@code quit} or the end of input ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class PlayerLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PlayerLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private volatile boolean done;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TestSupport.RecordingWebView.echo = System.out;
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.windowFocusChanged(true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<RemoteCommandService> service =
                Robolectric.buildService(RemoteCommandService.class, started).create().startCommand(0, 1);

        // Lets MainActivity's 1 s bridge set-up run before the first call is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread input = new Thread(() -> readCalls(activity.get()), "JavaBridge");
        input.setDaemon(true);
        input.start();

        // The main looper runs in real time: each pass advances its clock by the time that passed.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        while (!done) {
            Thread.sleep(20);
            long now = System.nanoTime();
            looper.idleFor(Duration.ofNanos(now - last));
            last = now;
        }
        service.destroy();
        activity.pause().stop().destroy();
        looper.idle();
    }

    private void readCalls(MainActivity activity) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                String[] words = line.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    call(TestSupport.bridge(activity), words[0], Arrays.copyOfRange(words, 1, words.length));
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        done = true;
    }

    private static void call(Object bridge, String name, String[] args) throws IllegalAccessException {
        if (bridge == null) {
            System.out.println("Android ainda não está na WebView");
            return;
        }
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                try {
                    Object result = method.invoke(bridge, (Object[]) args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("=> " + result);
                    }
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace(System.out);
                }
                return;
            }
        }
        System.out.println("Android não tem " + name + " com " + args.length + " argumento(s)");
    }
}
