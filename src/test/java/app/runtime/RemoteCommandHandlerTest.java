/*
 * Exercises RemoteCommandHandler through its many constructors, each of which gives it a different
 * role: a SQL query that binds arguments, a token registry keyed by id and generation, a registry
 * of primitive constructors and wrappers, an operation that posts its state, a result deliverer
 * that hands work to a queue, an action-mode callback wrapper and a span processor. recorder
 * builds dynamic proxies that append each method name and its arguments to one flat list, so a
 * test can check the order of calls with a single equality. Robolectric supplies the main looper,
 * which the state and action-mode tests drain before they assert.
 */
package app.runtime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.lifecycle.MutableLiveData;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.work.impl.model.g_2;

import java.lang.reflect.Proxy;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandHandlerTest {

    /** Records each call's name and arguments; returns answer. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<Object> calls, Object answer) {
        // The proxy implements only the given interface, and every call on it returns the same
        // answer whatever the method. That answer must therefore suit every method's return type:
        // true for the boolean callbacks in actionModeWrapper, and null where results are ignored
        // or void.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            calls.addAll(Arrays.asList(args));
            return answer;
        });
    }

    /**
     * Builds a lookup key by setting its a field to the string and its b field to the generation.
     * The tests build a new key on each lookup, so the registry must match keys by these values
     * rather than by identity.
     */
    private static g_2 id(String workSpecId, int generation) {
        g_2 id = new g_2();
        id.a = workSpecId;
        id.b = generation;
        return id;
    }

    @Test
    public void sqlQuery() {
        List<Object> bound = new ArrayList<>();
        // Arguments are bound by 1-based position and by type: 7L goes to bindLong at index 1 and
        // null goes to bindNull at index 2, in that order.
        RemoteCommandHandler query = new RemoteCommandHandler("SELECT ?, ?", new Object[]{7L, null});
        query.bindTo(recorder(SupportSQLiteProgram.class, bound, null));
        assertEquals(Arrays.asList("bindLong", 1, 7L, "bindNull", 2), bound);
        assertEquals("SELECT ?, ?", query.getSql());
        assertEquals(2, query.getArgCount());
        // The one-argument constructor carries no bind arguments, so its count is zero.
        assertEquals(0, new RemoteCommandHandler("SELECT 1").getArgCount());
    }

    @Test
    public void workTokenRegistry() {
        RemoteCommandHandler tokens = new RemoteCommandHandler(8);
        // A token is created on the first request for each key; w at generation 0 and w at
        // generation 1 get separate tokens.
        f0.t_2 w0 = tokens.getOrCreate(id("w", 0));
        tokens.getOrCreate(id("x", 0));
        f0.t_2 w1 = tokens.getOrCreate(id("w", 1));
        f0.t_2 y0 = tokens.getOrCreate(id("y", 0));
        assertSame(w0, tokens.getOrCreate(id("w", 0)));
        assertSame(y0, tokens.remove(id("y", 0)));
        assertFalse(tokens.contains(id("y", 0)));
        // removeAll matches on the string alone, across all generations. It returns both w tokens
        // in the order they were created here and leaves x in place.
        assertEquals(Arrays.asList(w0, w1), tokens.removeAll("w"));
        assertFalse(tokens.contains(id("w", 1)));
        assertTrue(tokens.contains(id("x", 0)));

        // Each of the four registry methods throws NullPointerException on a handler built with no
        // arguments.
        RemoteCommandHandler empty = new RemoteCommandHandler();
        g_2 id = id("w", 0);
        for (ThrowingRunnable lockMethod : new ThrowingRunnable[]{
            () -> empty.getOrCreate(id), () -> empty.contains(id), () -> empty.remove(id), () -> empty.removeAll("w")}) {
            assertThrows(NullPointerException.class, lockMethod);
        }
    }

    @Test
    public void primitiveRegistry() throws Exception {
        // A second registration under an existing key is accepted only when the stored entry
        // equals it. Because this equals always answers true, registering again succeeds.
        class EqualToAll extends A0.n_2 {
            @Override
            public boolean equals(Object other) {
                return true;
            }
        }
        A0.n_2 first = new EqualToAll();
        A0.n_2 again = new EqualToAll();
        A0.n_2 plain = new A0.n_2();
        first.a = again.a = plain.a = String.class;
        RemoteCommandHandler registry = new RemoteCommandHandler(0);
        registry.registerPrimitiveConstructor(first);
        registry.registerPrimitiveConstructor(again);
        // The entry is stored under a pair built from String.class, the shared a field, and
        // B0.j_2.class. The first registration is kept; the second does not replace it.
        assertSame(first, ((Map<?, ?>) registry.first).get(new A0.o_2(String.class, B0.j_2.class)));
        // first calls plain equal, but plain does not call first equal.
        assertThrows(GeneralSecurityException.class, () -> registry.registerPrimitiveConstructor(plain));

        // A second wrapper that returns the same class is refused, even though it is a different
        // lambda object, and null is refused as well.
        t0.m_2 wrapper = () -> String.class;
        registry.registerPrimitiveWrapper(wrapper);
        assertThrows(GeneralSecurityException.class, () -> registry.registerPrimitiveWrapper(() -> String.class));
        assertThrows(NullPointerException.class, () -> registry.registerPrimitiveWrapper(null));

        A0.p_2 source = new A0.p_2();
        source.a.put("k", plain);
        source.b.put("k", wrapper);
        // The copy holds its own maps. Clearing source afterwards still leaves the k entries in
        // copy.first and copy.second.
        RemoteCommandHandler copy = new RemoteCommandHandler(source);
        source.a.clear();
        source.b.clear();
        assertEquals(Arrays.asList(Map.of("k", plain), Map.of("k", wrapper)), Arrays.asList(copy.first, copy.second));
    }

    @Test
    public void operationState() {
        e0.x_2 success = new e0.x_2();
        e0.v_2 failure = new e0.v_2();
        failure.c = new IllegalStateException();
        // In progress is posted at construction.
        for (e0.D_2 state : new e0.D_2[]{e0.y_2.b, success, failure}) {
            // A fresh operation is built for each state, so a state posted in one pass cannot leak
            // into the next.
            RemoteCommandHandler operation = new RemoteCommandHandler(7);
            if (state != e0.y_2.b) {
                operation.postState(state);
            }
            // Idling runs whatever was posted to the main looper, so the value read next reflects
            // the last post.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(state, ((MutableLiveData<?>) operation.first).getValue());
            // The a field of second holds the outcome: the success object itself, the failure's
            // exception c, or null while the operation is in progress.
            assertSame(state == success ? success : state == failure ? failure.c : null, ((o0.k_2) operation.second).a);
        }
    }

    @Test
    public void deliverResult() {
        List<Object> heard = new ArrayList<>();
        List<Runnable> queued = new ArrayList<>();
        // Codes 0 and 3 pick the two outcomes. 0 leads to onRetrieved with the value, and 3 leads
        // to onFailed with the code.
        for (int code : new int[]{0, 3}) {
            F.j_2 result = new F.j_2();
            result.a = "value";
            result.b = code;
            // Delivery only adds a runnable to the queue, so nothing is heard until the test runs
            // the queued items.
            new RemoteCommandHandler(recorder(d0.i.class, heard, null), (F.p_2) queued::add).deliverResult(result);
        }
        assertTrue(heard.isEmpty());
        queued.forEach(Runnable::run);
        assertEquals(Arrays.asList("onRetrieved", "value", "onFailed", 3), heard);
    }

    @Test
    public void actionModeWrapper() {
        // A fully set-up activity gives the delegate a real window whose decor view can hold
        // delayed posts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        h.C_2 delegate = new h.C_2();
        delegate.o = activity.getWindow();
        delegate.D = new FrameLayout(activity);
        delegate.y = new View(activity);
        delegate.z = new PopupWindow();
        boolean[] shown = {false};
        delegate.A = () -> shown[0] = true;
        // A is posted with a 100 ms delay. The shown flag is still false after a full second,
        // which shows that e removed the post before it ran.
        delegate.o.getDecorView().postDelayed(delegate.A, 100);
        List<Object> calls = new ArrayList<>();
        delegate.q = (h.l_2) calls::add;
        l.b_2 mode = delegate.x_3 = new l.b_2();
        // The wrapped callback answers true to every call, so b, c and d return true only if the
        // handler passes that answer through.
        RemoteCommandHandler handler = new RemoteCommandHandler(recorder(l.a_2.class, calls, true), delegate);
        assertTrue(handler.b(mode, null) && handler.c(mode, null) && handler.d(mode, null));
        // e is forwarded to the wrapped callback first and then reported to the delegate's q,
        // which is why mode appears twice at the end of calls.
        handler.e(mode);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The last mode is the one reported finished.
        assertEquals(Arrays.asList("b", mode, null, "c", mode, null, "d", mode, null, "e", mode, mode), calls);
        assertFalse(shown[0]);
        // After e, B holds what I.N_2.a returns for the view y, and x_3 is cleared so the delegate
        // holds no mode.
        assertSame(I.N_2.a(delegate.y), delegate.B);
        assertNull(delegate.x_3);
    }

    @Test
    public void spanProcessor() {
        RemoteCommandHandler processor = new RemoteCommandHandler((Object) null, null);
        N.x_2 skipped = new N.x_2();
        skipped.c = 5;
        // With c set to 5, f still returns true but stores nothing, so a() stays null.
        assertTrue(processor.f("ab", 0, 1, skipped));
        assertNull(processor.a());
        N.x_2 rasterizer = new N.x_2();
        rasterizer.c = 3;
        SpannableString text = new SpannableString("abc");
        assertTrue(processor.f(text, 0, 1, rasterizer));
        assertTrue(processor.f(new SpannableString("xyz"), 1, 2, rasterizer));
        // The span count covers the whole of text, so it counts every N.y_2 span attached to it.
        assertEquals(2, text.getSpans(0, 3, N.y_2.class).length);
    }
}
