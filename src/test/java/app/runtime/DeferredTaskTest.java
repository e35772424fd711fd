package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.room.InvalidationTracker;
import androidx.room.MultiInstanceInvalidationClient;
import androidx.room.TransactionExecutor;
import androidx.work.impl.model.g_2;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import br.com.tellenex.player.TestSupport;
import br.com.tellenex.player.room.CacheDatabase;
import br.com.tellenex.player.room.CacheEntry;
import br.com.tellenex.player.room.CacheEntryDao;

import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.I_2;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeferredTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void run(Object target, int kind, Object argument) {
        new DeferredTask(target, kind, argument).run();
    }

    @After
    public void closeDatabase() throws Exception {
        TestSupport.resetDatabase();
    }

    /** Kind 3 is the step of Room's transaction executor: a transaction and a query run through it. */
    @Test
    public void roomRunsTransactionsThroughKind3() throws Exception {
        CacheDatabase database = CacheDatabase.getInstance(context);
        CacheEntryDao dao = database.cacheEntryDao();
        CacheEntry entry = new CacheEntry();
        entry.id = "a";
        entry.mediaUrl = "http://host/a.mp4";
        FutureTask<CacheEntry> task = new FutureTask<>(() -> {
            database.runInTransaction(() -> dao.upsert(entry));
            return dao.findById("a");
        });
        database.getTransactionExecutor().execute(task);
        assertEquals("http://host/a.mp4", task.get(10, TimeUnit.SECONDS).mediaUrl);
    }

    /** Kinds 3 and 13 let their executor go on even when the task throws; the exception still propagates. */
    @Test
    public void executorAdvancesEvenWhenTaskThrows() {
        Runnable failing = () -> {
            throw new IllegalStateException("falhou");
        };
        List<Runnable> handedOver = new ArrayList<>();
        TransactionExecutor serial = new TransactionExecutor(handedOver::add);
        List<String> ran = new ArrayList<>();
        serial.execute(failing);
        serial.execute(() -> ran.add("second"));
        assertEquals(1, handedOver.size());
        assertThrows(IllegalStateException.class, () -> handedOver.remove(0).run());
        assertEquals(1, handedOver.size());
        handedOver.remove(0).run();
        assertEquals(Arrays.asList("second"), ran);

        int[] next = {0};
        h.o_2 executor = () -> next[0]++;
        run(executor, 13, (Runnable) () -> ran.add("task"));
        assertThrows(IllegalStateException.class, () -> run(executor, 13, failing));
        assertEquals(2, next[0]);
        assertEquals(Arrays.asList("second", "task"), ran);
    }

    @Test
    public void eachKindActsOnItsTargetAndArgument() {
        List<Object> seen = new ArrayList<>();

        run((n.U_2) seen::add, 0, Typeface.MONOSPACE);
        assertEquals(Arrays.asList(Typeface.MONOSPACE), seen);

        InvalidationTracker tracker = CacheDatabase.getInstance(context).getInvalidationTracker();
        List<Set<String>> invalidated = new ArrayList<>();
        tracker.addObserver(new InvalidationTracker.Observer("cached_media") {
            @Override
            public void onInvalidated(Set<String> tables) {
                invalidated.add(tables);
            }
        });
        MultiInstanceInvalidationClient client = new MultiInstanceInvalidationClient(
                context, "media_cache.db", new Intent(), tracker, Runnable::run);
        run(client, 2, new String[]{"cached_media"});
        assertEquals(Set.of("cached_media"), invalidated.get(0));

        androidx.fragment.app.j_2 activity = new androidx.fragment.app.j_2();
        b.D_2 dispatcher = new b.D_2();
        run(activity, 4, dispatcher);
        assertEquals(Arrays.asList(dispatcher), activity.backInvokerDispatchers);

        WebView webView = new WebView(context);
        MockCordovaWebViewImpl.CapacitorEvalBridgeMode mode =
                new MockCordovaWebViewImpl.CapacitorEvalBridgeMode(webView);
        I_2 queue = new I_2();
        run(mode, 9, queue);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        queue.addJavaScript("window.onPlayer()");
        run(mode, 9, queue);
        assertEquals("window.onPlayer()", shadowOf(webView).getLastEvaluatedJavascript());

        f0.o_2 processor = new f0.o_2();
        g_2 id = new g_2("w1", 0);
        List<String> notified = new ArrayList<>();
        for (String name : new String[]{"l1", "l2"}) {
            processor.j.add((workId, reschedule) ->
                    notified.add(name + ":" + workId.a + ":" + reschedule + ":" + Thread.holdsLock(processor.k)));
        }
        run(processor, 10, id);
        assertEquals(Arrays.asList("l1:w1:false:true", "l2:w1:false:true"), notified);

        List<Runnable> onTaskThread = new ArrayList<>();
        H0.f_2 scheduler = new H0.f_2();
        scheduler.c = new RemoteCommandHandler(processor, (A0.s_2) onTaskThread::add);
        f0.t_2 token = new f0.t_2(id);
        run(scheduler, 12, token);
        n0.o_2 stop = (n0.o_2) onTaskThread.get(0);
        assertSame(processor, stop.a);
        assertSame(token, stop.b);
        assertFalse(stop.c);
        assertEquals(3, stop.d);

        l0.f_2 constraints = new l0.f_2();
        constraints.e = "met";
        seen.clear();
        run(Arrays.asList((k0.c_2) seen::add, (k0.c_2) seen::add), 14, constraints);
        assertEquals(Arrays.asList("met", "met"), seen);
    }

    /** Kind 1 posts to the main looper 5000–5999 ms ahead. */
    @Test
    public void kind1PostsWithRandomDelay() {
        for (int i = 0; i < 20; i++) {
            run(null, 1, context);
            long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                    - SystemClock.uptimeMillis();
            assertTrue("delay " + delay, delay >= 5000 && delay <= 5999);
            shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        }
    }

    /** Kinds 11 and 15 cancel the future only when the wrapper's own future holds a cancellation. */
    @Test
    public void kinds11And15CancelOnlyWhenWrapperWasCancelled() throws Exception {
        for (boolean cancelled : new boolean[]{false, true}) {
            f0.E_2 wrapper = new f0.E_2();
            n0.r_2 foreground = new n0.r_2();
            foreground.g = new ConstraintTrackingWorker();
            if (cancelled) {
                wrapper.s.cancel(true);
                foreground.d.cancel(true);
            }
            o0.k_2 inner = new o0.k_2();
            run(wrapper, 11, inner);
            assertEquals(cancelled, inner.isCancelled());
            assertEquals(cancelled, inner.isDone());

            o0.k_2 info = new o0.k_2();
            run(foreground, 15, info);
            assertTrue(info.isDone());
            assertEquals(cancelled, info.isCancelled());
            if (!cancelled) {
                // It took over the worker's own foreground-info future, which fails.
                ExecutionException e = assertThrows(ExecutionException.class, info::get);
                assertTrue(e.getCause() instanceof IllegalStateException);
            }
        }
    }

    /** Any other kind forwards the inner future, or completes with a retry when constraints are unmet. */
    @Test
    public void otherKindsCompleteTheWorkerFuture() throws Exception {
        for (int kind : new int[]{16, -1}) {
            for (boolean unmet : new boolean[]{false, true}) {
                ConstraintTrackingWorker worker = new ConstraintTrackingWorker();
                worker.j = unmet;
                o0.k_2 inner = new o0.k_2();
                run(worker, kind, inner);
                assertEquals(unmet, worker.k.isDone());
                inner.j("done");
                Object result = worker.k.get(1, TimeUnit.SECONDS);
                if (unmet) {
                    assertTrue(result instanceof e0.o_2);
                } else {
                    assertEquals("done", result);
                }
            }
        }
    }
}
