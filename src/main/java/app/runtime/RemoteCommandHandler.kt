/*
 * Holds two untyped slots whose roles are fixed by the constructor, and each group of methods
 * casts them back to the types that constructor stored. The query constructors serve the SQLite
 * members, and kind 7 pairs a MutableLiveData with an o0.k_2 for postState. Kind 8 pairs a lock
 * with a LinkedHashMap for the token methods, other kinds and the A0.p_2 copy build two HashMaps
 * for the register methods, and the processor/executor pair serves stop. Calling a method that
 * does not match the constructor used throws ClassCastException, or NullPointerException on the
 * locked methods when first is null.
 */
package app.runtime

import A0.s_2

import I.E_2
import I.N_2
import I.S_2

import N.A_2
import N.x_2

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.MenuItem

import androidx.lifecycle.MutableLiveData
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.work.impl.model.g_2

import e0.D_2
import e0.v_2
import e0.y_2

import h.C_2
import h.t_2

import java.io.IOException
import java.security.GeneralSecurityException
import java.util.HashMap
import java.util.LinkedHashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Contêiner de dois valores ([first] e [second]) cujo significado depende do construtor usado.
 */
@Suppress("UNCHECKED_CAST")
class RemoteCommandHandler : N.p_2, SupportSQLiteQuery, Callback, y_2, l.a_2 {
  /**
   * First slot; its type depends on which constructor ran, and every method reads it back through
   * a cast.
   */
  @JvmField
  var first: Any? = null

  @JvmField
  var second: Any? = null

  /**
   * Stores both values as given; the l.a_2 methods expect an l.a_2 and a C_2, the OkHttp callbacks
   * log both as strings, and deliverResult expects a d0.i and an F.p_2.
   */
  constructor(first: Any?, second: Any?) {
    this.first = first
    this.second = second
  }

  /**
   * Returns the span holder built by f(), or null while f() has not yet added a span.
   */
  override fun a(): Any? = first as A_2?

  override fun b(mode: l.b_2?, menu: m.n_2?): Boolean = (first as l.a_2).b(mode, menu)

  /**
   * With null args nothing is bound, which matches argCount reporting 0.
   */
  override fun bindTo(statement: SupportSQLiteProgram) {
    SimpleSQLiteQuery.bind(statement, second as Array<Any?>?)
  }

  /**
   * E_2.c runs on the delegate's D before the call is handed to the wrapped l.a_2.
   */
  override fun c(mode: l.b_2?, menu: m.n_2?): Boolean {
    E_2.c((second as C_2).D)
    return (first as l.a_2).c(mode, menu)
  }

  override fun d(mode: l.b_2?, item: MenuItem?): Boolean = (first as l.a_2).d(mode, item)

  /**
   * After the wrapped callback finishes, cleanup runs in order. If z is set, callback A is removed
   * from the decor view. If y is set, any previous S_2 in B is stopped via b() before a new one
   * built from y replaces it. Then q is told that x_3 finished, x_3 is cleared, E_2.c runs on D,
   * and K() is called.
   */
  override fun e(mode: l.b_2?) {
    (first as l.a_2).e(mode)
    val delegate = second as C_2
    if (delegate.z != null) {
      delegate.o.getDecorView().removeCallbacks(delegate.A)
    }
    if (delegate.y != null) {
      val previous: S_2? = delegate.B
      if (previous != null) {
        previous.b()
      }
      val animator: S_2 = N_2.a(delegate.y)
      animator.a(0.0f)
      delegate.B = animator
      // The t_2(2, this) listener is attached only after B already points at the new S_2.
      animator.d(t_2(2, this))
    }
    (delegate.q as h.l_2).onSupportActionModeFinished(delegate.x_3)
    delegate.x_3 = null
    E_2.c(delegate.D)
    delegate.K()
  }

  override fun f(sequence: CharSequence?, start: Int, end: Int, rasterizer: x_2): Boolean {
    // Bit 4 of rasterizer.c short-circuits: c = 5 gives 5 and 4 = 4, so no span is added, while c
    // = 3 gives 0 and proceeds; both paths return true.
    if ((rasterizer.c and 4) > 0) {
      return true
    }
    // The A_2 is created once, on the first call. It wraps sequence directly when it is already
    // Spannable and otherwise copies it into a SpannableString; later calls reuse it.
    if (first == null) {
      first = A_2(if (sequence is Spannable) sequence else SpannableString(sequence))
    }
    // Each call adds one N.y_2 span over start to end, exclusive at both ends, so text inserted at
    // either edge is not covered.
    val span = N.y_2(rasterizer)
    (first as A_2).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return true
  }

  fun contains(id: g_2): Boolean {
    // Locks on first, the plain object from the kind 8 constructor, as the other token-map methods
    // do, so every map access is serialized on one lock.
    return synchronized(first!!) {
      (second as LinkedHashMap<g_2, f0.t_2>).containsKey(id)
    }
  }

  override val argCount: Int
    get() {
      // Null args count as 0.
      val args = second as Array<Any?>?
      return args?.size ?: 0
    }

  override val sql: String
    get() = first as String

  /**
   * postValue delivers the state to the main thread later, while the future below is updated on
   * the calling thread. An e0.x_2 state completes it via j, a v_2 passes its c to k, and any other
   * state is only posted.
   */
  fun postState(state: D_2) {
    (first as MutableLiveData<D_2>).postValue(state)
    val succeeded = state is e0.x_2
    val future = second as o0.k_2
    if (succeeded) {
      future.j(state as e0.x_2)
    } else if (state is v_2) {
      future.k(state.c)
    }
  }

  fun deliverResult(result: F.j_2) {
    // A code of 0 passes result.a to the callback through F.a_2, and any other code goes through
    // F.b_2. In both cases the runnable is submitted to executor rather than run on the caller's
    // thread.
    val code = result.b
    val executor = second as F.p_2
    val callback = first as d0.i
    if (code == 0) {
      executor.execute(F.a_2(callback, 0, result.a))
    } else {
      executor.execute(F.b_2(callback, code))
    }
  }

  @Throws(GeneralSecurityException::class)
  fun registerPrimitiveConstructor(primitiveConstructor: A0.n_2) {
    // The key combines the constructor's a with the B0.j_2 class, so each a value has one slot.
    val key = A0.o_2(primitiveConstructor.a, B0.j_2::class.java)
    val constructors = first as HashMap<Any?, Any?>
    if (constructors.containsKey(key)) {
      val existing = constructors[key] as A0.n_2
      // Equality is checked in both directions; re-registering an equal object is a no-op, and
      // anything else throws.
      if (!existing.equals(primitiveConstructor) || !primitiveConstructor.equals(existing)) {
        throw GeneralSecurityException(
          "Attempt to register non-equal PrimitiveConstructor object for already existing object of type: " + key
        )
      }
    } else {
      constructors[key] = primitiveConstructor
    }
  }

  @Throws(GeneralSecurityException::class)
  fun registerPrimitiveWrapper(wrapper: t0.m_2?) {
    // Null is rejected before any lookup, with NullPointerException rather than
    // GeneralSecurityException.
    if (wrapper == null) {
      throw NullPointerException("wrapper must be non-null")
    }
    // Wrappers are keyed by wrapper.c(), with the same duplicate rule as
    // registerPrimitiveConstructor.
    val inputClass = wrapper.c()
    val wrappers = second as HashMap<Any?, Any?>
    if (wrappers.containsKey(inputClass)) {
      val existing = wrappers[inputClass] as t0.m_2
      if (!existing.equals(wrapper) || !wrapper.equals(existing)) {
        throw GeneralSecurityException(
          "Attempt to register non-equal PrimitiveWrapper object or input class object for already existing object of type" + inputClass
        )
      }
    } else {
      wrappers[inputClass] = wrapper
    }
  }

  /**
   * Returns the removed token, or null when id had none.
   */
  fun remove(id: g_2): f0.t_2? {
    return synchronized(first!!) {
      (second as LinkedHashMap<g_2, f0.t_2>).remove(id)
    }
  }

  fun removeAll(workSpecId: String): List<f0.t_2> {
    return synchronized(first!!) {
      val tokens = second as LinkedHashMap<g_2, f0.t_2>
      // Matches are collected first and removed in a second pass, because removing from tokens
      // while iterating its entries would throw ConcurrentModificationException. For example, ids
      // whose a values are w1, w1 and w2, asked for w1, return two tokens and leave one. No match
      // yields an empty list.
      val matching = LinkedHashMap<g_2, f0.t_2>()
      for (entry in tokens.entries) {
        if (entry.key.a == workSpecId) {
          matching[entry.key] = entry.value
        }
      }
      for (id in matching.keys) {
        (second as LinkedHashMap<g_2, f0.t_2>).remove(id)
      }
      matching.values.toList()
    }
  }

  fun stop(workSpecId: f0.t_2, code: Int) {
    // Builds an n0.o_2 from first, the token, false and code, then queues it on second via j
    // instead of running it here; DeferredTask kind 12 passes code 3.
    val runnable = n0.o_2(first as f0.o_2, workSpecId, false, code)
    (second as s_2).j(runnable)
  }

  fun getOrCreate(id: g_2): f0.t_2 {
    // The lookup and insert happen under one lock, so concurrent calls for the same id receive the
    // same token.
    return synchronized(first!!) {
      val tokens = second as LinkedHashMap<g_2, f0.t_2>
      var token = tokens[id]
      if (token == null) {
        token = f0.t_2(id)
        tokens[id] = token
      }
      token
    }
  }

  override fun onFailure(call: Call, e: IOException) {
    // A failure is only logged, with first as the command; nothing is retried or rethrown.
    Log.w("RemoteCommandService", "Falha ao confirmar execu\u00e7\u00e3o do comando " + (first as String?))
  }

  override fun onResponse(call: Call, response: Response) {
    // A response of any status is only logged, with first and second.
    Log.d("RemoteCommandService", "Comando " + (first as String?) + " marcado como " + (second as String?))
  }

  constructor(query: String, args: Array<Any?>?) {
    first = query
    second = args
  }

  constructor(query: String) : this(query, null)

  /**
   * Kind 7 posts y_2.b immediately, so the LiveData and future start from that state; kind 8 sets
   * up the lock and token map; every other kind gets the two registry maps.
   */
  constructor(kind: Int) {
    when (kind) {
      7 -> {
        first = MutableLiveData<D_2>()
        second = o0.k_2()
        postState(y_2.b)
      }
      8 -> {
        first = Any()
        second = LinkedHashMap<g_2, f0.t_2>()
      }
      else -> {
        first = HashMap<Any?, Any?>()
        second = HashMap<Any?, Any?>()
      }
    }
  }

  constructor(source: A0.p_2) {
    // Copies source.a and source.b into new HashMaps, so later registrations here leave source's
    // maps unchanged.
    first = HashMap(source.a)
    second = HashMap(source.b)
  }

  constructor(processor: f0.o_2, workTaskExecutor: s_2) {
    first = processor
    second = workTaskExecutor
  }

  /**
   * Leaves both slots null; only members that tolerate null, such as f() and argCount, work before
   * the slots are set.
   */
  constructor()
}
