/*
 * Robolectric tests that drive a DeferredTask directly with a target, a kind and an argument, and
 * then assert on the side effects. One test covers many kinds, collecting callbacks into a shared
 * list whose final order is asserted. Other tests check the random delay of kind 1, that kind 13
 * always advances its executor, and the cancel and forward-or-retry branches. The Room singleton
 * is reset after each test so every test starts from an empty database.
 */
package app.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.room.InvalidationTracker;
import androidx.room.MultiInstanceInvalidationClient;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import br.com.tellenex.player.TestSupport;
import br.com.tellenex.player.room.CacheDatabase;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeferredTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs the task on the test thread, so its effects are visible to the next assertion.
     */
    private static void run(Object target, int kind, Object argument) {
        new DeferredTask(target, kind, argument).run();
    }

    @After
    public void closeDatabase() throws Exception {
        // Resets the database after each test, so the next test's findById sees an empty table.
        TestSupport.resetDatabase();
    }

    @Test
    public void eachKindActsOnItsTarget() throws Exception {
        List<Object> seen = new ArrayList<>();
        run((n.U_2) seen::add, 0, Typeface.MONOSPACE);

        // Kind 3 is the step of Room's transaction executor.
        CacheDatabase database = CacheDatabase.getInstance(context);
        FutureTask<Object> query = new FutureTask<>(() -> database.cacheEntryDao().findById("a"));
        database.getTransactionExecutor().execute(query);
        // The table is empty, so the lookup returns null. The 10-second bound keeps the test from
        // hanging if the task never runs.
        assertNull(query.get(10, TimeUnit.SECONDS));

        InvalidationTracker tracker = database.getInvalidationTracker();
        tracker.addObserver(new InvalidationTracker.Observer("cached_media") {
            @Override
            public void onInvalidated(Set<String> tables) {
                seen.add(tables);
            }
        });
        // Kind 2 is given the table name; the final assertion expects the observer's set of
        // cached_media in second place in seen.
        run(new MultiInstanceInvalidationClient(context, null, null, tracker, null), 2, new String[]{"cached_media"});

        androidx.fragment.app.j_2 activity = new androidx.fragment.app.j_2();
        b.D_2 dispatcher = new b.D_2();
        run(activity, 4, dispatcher);
        // Kind 4 must store the exact dispatcher instance in the activity's backInvokerDispatcher
        // field.
        assertSame(dispatcher, activity.backInvokerDispatcher);

        MockCordovaWebViewImpl.CapacitorEvalBridgeMode mode = new MockCordovaWebViewImpl.CapacitorEvalBridgeMode();
        mode.webView = new WebView(context);
        run(mode, 9, new org.apache.cordova.NativeToJsMessageQueue() {
            @Override
            public String popAndEncodeAsJs() {
                return "onPlayer()";
            }
        });
        // Kind 9 must pass the queue's encoded string to the web view, which the shadow records as
        // the last evaluated script.
        assertEquals("onPlayer()", shadowOf(mode.webView).getLastEvaluatedJavascript());

        f0.o_2 processor = new f0.o_2();
        androidx.work.impl.model.g_2 id = new androidx.work.impl.model.g_2();
        // Each call records the id, the reschedule flag and whether processor.k's monitor was
        // held. The listener is added twice, so two identical records are expected.
        f0.c_2 listener = (workId, reschedule) -> seen.add(Arrays.asList(workId, reschedule, Thread.holdsLock(processor.k)));
        processor.j.addAll(Arrays.asList(listener, listener));
        run(processor, 10, id);

        // Kind 12: RemoteCommandHandler.stop hands the task executor a stop runnable.
        List<Runnable> onTaskThread = new ArrayList<>();
        H0.f_2 scheduler = new H0.f_2();
        scheduler.c = new RemoteCommandHandler(processor, (A0.s_2) onTaskThread::add);
        f0.t_2 token = new f0.t_2(id);
        run(scheduler, 12, token);
        n0.o_2 stop = (n0.o_2) onTaskThread.get(0);
        // The captured runnable must carry the processor, the token, false and 3 in its fields a
        // through d.
        assertEquals(Arrays.asList(processor, token, false, 3), Arrays.asList(stop.a, stop.b, stop.c, stop.d));

        l0.f_2 constraints = new l0.f_2();
        constraints.e = "met";
        // Two callbacks each receive the constraints object's e value, which adds "met" twice.
        run(Arrays.asList((k0.c_2) seen::add, (k0.c_2) seen::add), 14, constraints);

        List<Object> notified = Arrays.asList(id, false, true);
        // Order of seen: the typeface from kind 0, the invalidated table set, the two kind-10
        // records, then the two kind-14 values.
        assertEquals(Arrays.asList(Typeface.MONOSPACE, Set.of("cached_media"), notified, notified, "met", "met"), seen);
    }

    @Test
    public void kind1PostsWithDelay5000To5999() {
        for (int i = 0; i < 5; i++) {
            run(null, 1, context);
            // Measures how far ahead the next main-looper task is scheduled. Idling 6 s afterwards
            // runs that task, so each of the five rounds measures a fresh post.
            long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertTrue("delay " + delay, delay >= 5000 && delay <= 5999);
            shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        }
    }

    @Test
    public void kind13AdvancesExecutorEvenWhenTaskThrows() {
        int[] count = {0};
        h.o_2 executor = () -> count[0]++;
        // A normal run adds 10 and then 1, giving 11. The throwing run still adds 1, so the count
        // ends at 12.
        run(executor, 13, (Runnable) () -> count[0] += 10);
        assertThrows(IllegalStateException.class, () -> run(executor, 13, (Runnable) () -> {
            throw new IllegalStateException();
        }));
        assertEquals(12, count[0]);
    }

    @Test
    public void kinds11And15CancelOnlyWhenWrapperWas() {
        for (boolean cancelled : new boolean[]{false, true}) {
            f0.E_2 wrapper = new f0.E_2();
            n0.r_2 foreground = new n0.r_2();
            foreground.g = new ConstraintTrackingWorker();
            if (cancelled) {
                wrapper.s.cancel(true);
                foreground.d.cancel(true);
            }
            o0.k_2 inner = new o0.k_2();
            o0.k_2 info = new o0.k_2();
            run(wrapper, 11, inner);
            run(foreground, 15, info);
            // Only a cancelled wrapper or future leaves an o0.a_2 in the field. Otherwise inner
            // stays null.
            assertTrue(cancelled ? inner.a instanceof o0.a_2 : inner.a == null);
            // Otherwise info takes the worker's foreground-info future.
            assertTrue(cancelled ? info.a instanceof o0.a_2 : info.a instanceof o0.k_2);
        }
    }

    @Test
    public void otherKindsForwardOrRetry() {
        for (boolean unmet : new boolean[]{false, true}) {
            ConstraintTrackingWorker worker = new ConstraintTrackingWorker();
            worker.j = unmet;
            o0.k_2 inner = new o0.k_2();
            run(worker, 16, inner);
            // With j true, worker.k.a must become an e0.o_2. Otherwise it must be the exact inner
            // object passed in.
            assertTrue(unmet ? worker.k.a instanceof e0.o_2 : worker.k.a == inner);
        }
    }
}
