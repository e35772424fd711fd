/*
 * Runs one of seventeen deferred actions picked by kind. Each branch casts target and argument to
 * the types it expects. Kinds 0 through 15 each have their own branch, and every other value falls
 * to the last branch. The creator must therefore pair each kind with matching objects, or run()
 * throws ClassCastException. Kind 12 hands work to RemoteCommandHandler: it expects the
 * scheduler's c field to hold one, and asks it to stop a token.
 */
package app.runtime

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.room.MultiInstanceInvalidationClient
import androidx.room.`MultiInstanceInvalidationClient$callback$1`
import androidx.room.TransactionExecutor
import androidx.work.impl.workers.ConstraintTrackingWorker

import b.D_2

import br.com.tellenex.player.MainActivity
import br.com.tellenex.player.MediaCacheManager
import br.com.tellenex.player.SignageAuthManager
import br.com.tellenex.player.room.CacheEntry

import com.getcapacitor.cordova.MockCordovaWebViewImpl

import f0.E_2
import f0.t_2

import java.util.ArrayList
import java.util.Random

import n.U_2

import n0.r_2

import org.apache.cordova.NativeToJsMessageQueue

/**
 * Runnable que executa, conforme [kind], uma ação sobre [target] e [argument].
 */
@Suppress("UNCHECKED_CAST")
class DeferredTask(
  @JvmField val target: Any?,
  @JvmField val kind: Int,
  @JvmField val argument: Any?,
) : Runnable {

  /**
   * Holds processor.k while walking processor.j, so the walk is serialized with any other code
   * that locks the same object; each listener receives id together with false.
   */
  private fun notifyListeners() {
    val processor = target as f0.o_2
    val id = argument as androidx.work.impl.model.g_2
    synchronized(processor.k) {
      for (listener in processor.j as ArrayList<f0.c_2>) {
        listener.e(id, false)
      }
    }
  }

  override fun run() {
    when (kind) {
      0 -> (target as U_2).b(argument as Typeface?)
      1 -> {
        // API 28 and above builds an async handler. Older versions use a plain main-looper
        // Handler.
        val handler: Handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Handler.createAsync(Looper.getMainLooper())
        else Handler(Looper.getMainLooper())
        // nextInt(1000) yields 0 to 999, so the post lands 5000 to 5999 ms later; for example, a
        // draw of 250 posts after 5250 ms.
        val delay = Random().nextInt(Math.max(1000, 1))
        handler.postDelayed(T.g_2(argument as Context?, 0), (delay + 5000).toLong())
      }
      2 -> `MultiInstanceInvalidationClient$callback$1`.a(
        target as MultiInstanceInvalidationClient,
        argument as Array<String>
      )
      3 -> TransactionExecutor.a(target as Runnable, argument as TransactionExecutor)
      4 -> b.n_2.`_access$addObserverForBackInvoker`(target as androidx.fragment.app.j_2, argument as D_2)
      5 -> {
        val credentials = argument as SignageAuthManager.AuthCredentials
        MainActivity.handleCredentials(target as MainActivity, credentials)
      }
      6 -> MainActivity.handleText(target as MainActivity, argument as String)
      7 -> MediaCacheManager.handleEntry(target as MediaCacheManager, argument as CacheEntry)
      8 -> MediaCacheManager.handleEntries(target as MediaCacheManager, argument as List<CacheEntry>)
      9 -> MockCordovaWebViewImpl.CapacitorEvalBridgeMode.a(
        target as MockCordovaWebViewImpl.CapacitorEvalBridgeMode,
        argument as NativeToJsMessageQueue
      )
      10 -> notifyListeners()
      11 -> {
        val wrapper = target as E_2
        val future = argument as o0.k_2
        // The future is cancelled with interruption only when wrapper.s.a is an o0.a_2; otherwise
        // this branch does nothing.
        if (wrapper.s.a is o0.a_2) {
          future.cancel(true)
        }
      }
      12 -> {
        val scheduler = target as H0.f_2
        // The target's c field must be a RemoteCommandHandler built with the two-argument
        // processor constructor; the token is stopped with code 3, which stop() wraps in an n0.o_2
        // runnable and queues.
        val token = argument as t_2
        (scheduler.c as RemoteCommandHandler).stop(token, 3)
      }
      13 -> {
        val task = argument as Runnable
        val executor = target as h.o_2
        // The finally block makes executor.c() run even when task throws, and the exception still
        // propagates after it.
        try {
          task.run()
        } finally {
          executor.c()
        }
      }
      14 -> {
        val listeners = target as List<k0.c_2>
        val tracker = argument as l0.f_2
        // Each listener receives the same tracker.e value, in list order; an empty list does
        // nothing.
        for (listener in listeners) {
          listener.a(tracker.e)
        }
      }
      15 -> {
        val runnable = target as r_2
        val future = argument as o0.k_2
        // When runnable.d.a is not an o0.a_2, the future is completed with runnable.g.a();
        // otherwise it is cancelled with interruption.
        if (runnable.d.a !is o0.a_2) {
          future.l(runnable.g.a())
        } else {
          future.cancel(true)
        }
      }
      else -> {
        // Every kind outside 0 to 15 lands here, so an unexpected kind fails with
        // ClassCastException on this cast unless target happens to be a ConstraintTrackingWorker.
        val worker = target as ConstraintTrackingWorker
        val innerFuture = argument as s0.a_2
        // Under worker.i_2, a set j flag completes worker.k with a fresh e0.o_2; otherwise
        // worker.k is set from innerFuture.
        synchronized(worker.i_2) {
          if (worker.j) {
            worker.k.j(e0.o_2())
          } else {
            worker.k.l(innerFuture)
          }
        }
      }
    }
  }
}
