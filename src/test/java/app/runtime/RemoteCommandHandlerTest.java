package app.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.work.impl.model.g_2;

import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandHandlerTest {

    /** An action-mode callback that records each call and answers with {@code answer}. */
    private static final class Recorder implements l.a_2 {
        final List<Object> calls = new ArrayList<>();
        boolean answer;

        @Override
        public boolean b(l.b_2 mode, m.n_2 menu) {
            return record("b", mode, menu);
        }

        @Override
        public boolean c(l.b_2 mode, m.n_2 menu) {
            return record("c", mode, menu);
        }

        @Override
        public boolean d(l.b_2 mode, MenuItem item) {
            return record("d", mode, item);
        }

        @Override
        public void e(l.b_2 mode) {
            record("e", mode, null);
        }

        private boolean record(String name, Object mode, Object other) {
            calls.addAll(Arrays.asList(name, mode, other));
            return answer;
        }
    }

    @Test
    public void sqlQueryBindsItsArguments() {
        Object[][] cases = {
            {new RemoteCommandHandler("SELECT ?, ?, ?", new Object[]{7L, "a", null}), "SELECT ?, ?, ?", 3,
                    Arrays.asList("bindLong[1, 7]", "bindString[2, a]", "bindNull[3]")},
            {new RemoteCommandHandler("SELECT 1"), "SELECT 1", 0, Collections.emptyList()},
        };
        for (Object[] c : cases) {
            RemoteCommandHandler query = (RemoteCommandHandler) c[0];
            List<String> bound = new ArrayList<>();
            V.g_2 statement = (V.g_2) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{V.g_2.class}, (proxy, method, args) -> {
                        bound.add(method.getName() + Arrays.toString(args));
                        return null;
                    });
            query.bindTo(statement);
            assertEquals(c[1], query.getSql());
            assertEquals(c[2], query.getArgCount());
            assertEquals(c[3], bound);
        }
    }

    @Test
    public void workTokenRegistry() {
        RemoteCommandHandler tokens = new RemoteCommandHandler(8);
        f0.t_2 w0 = tokens.getOrCreate(new g_2("w", 0));
        assertSame(w0, tokens.getOrCreate(new g_2("w", 0)));
        f0.t_2 x0 = tokens.getOrCreate(new g_2("x", 0));
        f0.t_2 w1 = tokens.getOrCreate(new g_2("w", 1));
        f0.t_2 y0 = tokens.getOrCreate(new g_2("y", 0));
        assertTrue(tokens.contains(new g_2("y", 0)));
        assertSame(y0, tokens.remove(new g_2("y", 0)));
        assertFalse(tokens.contains(new g_2("y", 0)));
        assertNull(tokens.remove(new g_2("y", 0)));
        assertEquals(Arrays.asList(w0, w1), tokens.removeAll("w"));
        assertEquals(Collections.singletonList(x0), new ArrayList<>(castMap(tokens.second).values()));
        assertEquals(Collections.emptyList(), tokens.removeAll("w"));

        RemoteCommandHandler empty = new RemoteCommandHandler();
        g_2 id = new g_2("w", 0);
        ThrowingRunnable[] lockMethods = {
            () -> empty.getOrCreate(id), () -> empty.contains(id), () -> empty.remove(id), () -> empty.removeAll("w"),
        };
        for (ThrowingRunnable method : lockMethods) {
            assertThrows(NullPointerException.class, method);
        }
    }

    @Test
    public void primitiveRegistryKeepsFirstAndRejectsNonEqual() throws Exception {
        A0.n_2 first = new EqualToAll(String.class);
        A0.n_2 again = new EqualToAll(String.class);
        Object[][] constructorCases = {
            {first, null},
            {again, null},
            // The registered one calls it equal, but it does not call the registered one equal.
            {new A0.n_2(String.class), GeneralSecurityException.class},
            {new A0.n_2(Integer.class), null},
            {new A0.n_2(Integer.class), GeneralSecurityException.class},
        };
        RemoteCommandHandler registry = new RemoteCommandHandler(0);
        registry.registerPrimitiveConstructor(first);
        for (Object[] c : constructorCases) {
            if (c[1] == null) {
                registry.registerPrimitiveConstructor((A0.n_2) c[0]);
            } else {
                assertThrows(GeneralSecurityException.class, () -> registry.registerPrimitiveConstructor((A0.n_2) c[0]));
            }
        }
        Map<Object, Object> constructors = castMap(registry.first);
        assertEquals(2, constructors.size());
        assertSame(first, constructors.get(new A0.o_2(String.class, B0.j_2.class)));

        t0.m_2 wrapper = () -> String.class;
        registry.registerPrimitiveWrapper(wrapper);
        registry.registerPrimitiveWrapper(wrapper);
        assertThrows(GeneralSecurityException.class, () -> registry.registerPrimitiveWrapper(() -> String.class));
        assertThrows(NullPointerException.class, () -> registry.registerPrimitiveWrapper(null));
        assertEquals(Collections.singletonMap(String.class, wrapper), registry.second);

        A0.p_2 source = new A0.p_2();
        source.a.put("k", first);
        source.b.put(String.class, wrapper);
        RemoteCommandHandler copy = new RemoteCommandHandler(source);
        source.a.clear();
        source.b.clear();
        assertEquals(Collections.singletonMap("k", first), copy.first);
        assertEquals(Collections.singletonMap(String.class, wrapper), copy.second);
    }

    /** A constructor that calls every object equal to it. */
    private static final class EqualToAll extends A0.n_2 {
        EqualToAll(Class<?> keyClass) {
            super(keyClass);
        }

        @Override
        public boolean equals(Object other) {
            return true;
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }

    @Test
    public void operationStateCompletesTheFuture() throws Exception {
        RemoteCommandHandler inProgress = new RemoteCommandHandler(7);
        assertSame(e0.y_2.b, ((androidx.lifecycle.E_2) inProgress.first).getValue());
        assertFalse(((o0.k_2) inProgress.second).isDone());

        RemoteCommandHandler succeeded = new RemoteCommandHandler(7);
        e0.x_2 success = new e0.x_2();
        succeeded.postState(success);
        assertSame(success, ((androidx.lifecycle.E_2) succeeded.first).getValue());
        assertSame(success, ((o0.k_2) succeeded.second).get(1, TimeUnit.SECONDS));

        RemoteCommandHandler failed = new RemoteCommandHandler(7);
        IllegalStateException cause = new IllegalStateException();
        e0.v_2 failure = new e0.v_2(cause);
        failed.postState(failure);
        assertSame(failure, ((androidx.lifecycle.E_2) failed.first).getValue());
        ExecutionException e = assertThrows(ExecutionException.class, ((o0.k_2) failed.second)::get);
        assertSame(cause, e.getCause());
    }

    @Test
    public void deliverResultRunsTheMatchingCallbackOnTheExecutor() {
        Object[][] cases = {{0, "value", "ok:value"}, {3, "ignored", "failed:3"}};
        for (Object[] c : cases) {
            List<String> heard = new ArrayList<>();
            d0.i callback = new d0.i() {
                @Override
                public void onRetrieved(Object value) {
                    heard.add("ok:" + value);
                }

                @Override
                public void onFailed(int code) {
                    heard.add("failed:" + code);
                }
            };
            List<Runnable> queued = new ArrayList<>();
            new RemoteCommandHandler(callback, (F.p_2) queued::add).deliverResult(new F.j_2(c[1], (int) c[0]));
            assertTrue(heard.isEmpty());
            queued.get(0).run();
            assertEquals(Collections.singletonList(c[2]), heard);
        }
    }

    @Test
    public void actionModeCallbackForwards() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        h.C_2 delegate = new h.C_2();
        delegate.D = new FrameLayout(activity);
        l.b_2 mode = new l.b_2();
        m.n_2 menu = new m.n_2();
        for (boolean answer : new boolean[]{true, false}) {
            Recorder callback = new Recorder();
            callback.answer = answer;
            RemoteCommandHandler handler = new RemoteCommandHandler(callback, delegate);
            assertEquals(answer, handler.b(mode, menu));
            assertEquals(answer, handler.c(mode, menu));
            assertEquals(answer, handler.d(mode, null));
            assertEquals(Arrays.asList("b", mode, menu, "c", mode, menu, "d", mode, null), callback.calls);
        }
    }

    @Test
    public void destroyingActionModeCleansUpTheDelegate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (boolean withViews : new boolean[]{true, false}) {
            h.C_2 delegate = new h.C_2();
            delegate.o = activity.getWindow();
            delegate.D = new FrameLayout(activity);
            boolean[] shown = {false};
            delegate.A = () -> shown[0] = true;
            delegate.o.getDecorView().postDelayed(delegate.A, 100);
            I.S_2 previous = new I.S_2(new View(activity));
            delegate.B = previous;
            if (withViews) {
                delegate.z = new PopupWindow();
                delegate.y = new View(activity);
            }
            List<l.b_2> finished = new ArrayList<>();
            delegate.q = (h.l_2) finished::add;
            l.b_2 mode = new l.b_2();
            delegate.x_3 = mode;
            Recorder callback = new Recorder();

            new RemoteCommandHandler(callback, delegate).e(mode);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

            assertEquals(Arrays.asList("e", mode, null), callback.calls);
            assertEquals(!withViews, shown[0]);
            if (withViews) {
                assertNotSame(previous, delegate.B);
                assertSame(I.N_2.a(delegate.y), delegate.B);
            } else {
                assertSame(previous, delegate.B);
            }
            assertEquals(Collections.singletonList(mode), finished);
            assertNull(delegate.x_3);
        }
    }

    @Test
    public void emojiSpansGoToOneWrapper() {
        N.x_2 skipped = new N.x_2();
        skipped.c = 4 | 1;
        RemoteCommandHandler processor = new RemoteCommandHandler((Object) null, null);
        assertTrue(processor.f(new SpannableString("ab"), 0, 1, skipped));
        assertNull(processor.a());

        N.x_2 rasterizer = new N.x_2();
        SpannableString text = new SpannableString("abc");
        SpannableString later = new SpannableString("xyz");
        assertTrue(processor.f(text, 0, 1, rasterizer));
        Object wrapper = processor.a();
        assertTrue(processor.f(later, 1, 2, rasterizer));
        assertSame(wrapper, processor.a());
        assertEquals(2, text.getSpans(0, 3, N.y_2.class).length);
        assertEquals(0, later.getSpans(0, 3, N.y_2.class).length);

        RemoteCommandHandler plain = new RemoteCommandHandler((Object) null, null);
        assertTrue(plain.f("abc", 0, 1, rasterizer));
        assertTrue(plain.a() instanceof N.A_2);
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> castMap(Object map) {
        return (Map<Object, Object>) map;
    }
}
