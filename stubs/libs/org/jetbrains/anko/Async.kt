// Stand-in for Anko Commons' async helpers (doAsync, uiThread, AnkoAsyncContext; Anko is not
// served here). doAsync runs the task on a background pool and returns its Future; the task sees
// its receiver only through a weak reference, and uiThread runs a block on the main looper only
// while that receiver is still there (and, for an Activity, not finishing).
package org.jetbrains.anko

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService =
    Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())

// As in Anko, an exception in the task is handed to the handler, and by default only printed.
private val crashLogger = { throwable: Throwable -> throwable.printStackTrace() }

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
        }
    }
}

/** Returns false when the receiver is gone, in which case the block never runs. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val alive = { ref: T? -> ref != null && !(ref is Activity && ref.isFinishing) }
    if (!alive(weakRef.get())) return false
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f(weakRef.get() ?: return false)
    } else {
        Handler(Looper.getMainLooper()).post {
            val ref = weakRef.get()
            if (alive(ref)) f(ref!!)
        }
    }
    return true
}
