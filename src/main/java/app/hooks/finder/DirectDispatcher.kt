package app.hooks.finder

import kotlin.coroutines.CoroutineContext

/** Runs every block in place on the calling thread. */
object DirectDispatcher : BaseDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
}
