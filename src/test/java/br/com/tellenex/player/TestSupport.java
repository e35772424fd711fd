package br.com.tellenex.player;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import br.com.tellenex.player.room.CacheDatabase;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Shared test set-up: a fresh database per test and the "Android" object MainActivity registers. */
public final class TestSupport {
    private TestSupport() {}

    /** CacheDatabase keeps one instance per process; a test that starts a fresh app must not reuse it. */
    public static void resetDatabase() throws Exception {
        Field field = CacheDatabase.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        CacheDatabase database = (CacheDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        field.set(null, null);
    }

    /** The bridge that MainActivity put on its WebView (after its 1 s retry has run). */
    static MainActivity.AndroidBridge bridge(MainActivity activity) {
        return (MainActivity.AndroidBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("Android");
    }

    /** WebView shadow that keeps every script the app evaluates (use with @Config(shadows = ...)). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());
        /** Where the launcher prints each script; null in tests. */
        static PrintStream echo;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            if (echo != null) {
                echo.println("js: " + script);
            }
            super.evaluateJavascript(script, callback);
        }
    }
}
