/*
 * Limits how many queued blocks run at once on a wrapped dispatcher. dispatch queues a block and
 * starts drain workers on the wrapped dispatcher while the running count is below parallelism.
 * Each worker runs blocks until the queue is empty, then frees its slot.
 */
package util.coroutines

import app.hooks.finder.BaseDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

fun checkParallelism(parallelism: Int) {
    require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
}

/** Runs blocks on [dispatcher] with at most [parallelism] of them at once. */
class LimitedDispatcher(
    private val dispatcher: BaseDispatcher,
    private val parallelism: Int,
) : BaseDispatcher() {
    private val queue = ConcurrentLinkedQueue<Runnable>()
    private val running = AtomicInteger(0)

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
        while (queue.isNotEmpty()) {
            val n = running.get()
            if (n >= parallelism) return
            // Compare-and-set claims a slot; if another thread took it first, the loop reads the
            // count again.
            if (running.compareAndSet(n, n + 1)) dispatcher.dispatch(context, Runnable { drain(context) })
        }
    }

    private fun drain(context: CoroutineContext) {
        try {
            while (true) (queue.poll() ?: break).run()
        } finally {
            running.decrementAndGet()
        }
        // Blocks queued after the last poll may have seen every slot taken; dispatching an empty
        // block starts a worker for them.
        if (queue.isNotEmpty()) dispatch(context, Runnable {})
    }
}
