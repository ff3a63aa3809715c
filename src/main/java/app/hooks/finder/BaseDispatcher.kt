/*
 * An abstract coroutine dispatcher registered under InterceptorKey, which subclasses complete by
 * implementing dispatch. Both get and minusKey accept InterceptorKey itself or a KeyWrapper. A
 * wrapper matches only when it or its unwrapped key is this element's key, compared by identity,
 * and its transform accepts this dispatcher.
 */
package app.hooks.finder

import kotlin.coroutines.AbstractCoroutineContextElement as AbstractContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.ContinuationInterceptor.Key as InterceptorKey
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key as ContextKey
import kotlin.coroutines.EmptyCoroutineContext as EmptyContext
import util.coroutines.LimitedDispatcher
import util.coroutines.checkParallelism

public abstract class BaseDispatcher : AbstractContextElement(InterceptorKey), ContinuationInterceptor {

    /**
     * Returns a [LimitedDispatcher] view of this dispatcher for the given [parallelism].
     */
    public open fun limitedParallelism(parallelism: Int): BaseDispatcher {
        checkParallelism(parallelism)
        return LimitedDispatcher(this, parallelism)
    }

    /**
     * With a wrapper key, the result is the transformed element cast to E, or null when the keys
     * differ or the transform rejects this dispatcher.
     */
    public final override operator fun <E : Element> get(key: ContextKey<E>): E? {
		if (key is KeyWrapper) {
			@Suppress("UNCHECKED_CAST")
			return if (this.key === key || key.unwrapped === this.key)
				key.transform(this) as? E
			else null
		}
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        return if (InterceptorKey === key) this as E else null
    }

    public abstract fun dispatch(context: CoroutineContext, block: Runnable)

    /** Resumes the continuation through dispatch, or in place when no dispatch is needed. */
    public override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        object : Continuation<T> {
            override val context: CoroutineContext get() = continuation.context
            override fun resumeWith(result: Result<T>) {
                if (isDispatchNeeded(context)) dispatch(context, Runnable { continuation.resumeWith(result) })
                else continuation.resumeWith(result)
            }
        }

    /** Every dispatcher except a [DirectDispatcher] hands its blocks off. */
    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = this !is DirectDispatcher

    public final override fun minusKey(key: ContextKey<*>): CoroutineContext = when {
		key is KeyWrapper -> when {
			this.key !== key && key.unwrapped !== this.key -> this
			// Removing by a matching wrapper empties the context only if the transform accepts
			// this dispatcher; otherwise the context is returned unchanged.
			key.transform(this) != null -> EmptyContext
			else -> this
		}
        InterceptorKey === key -> EmptyContext
        else -> this
    }

    public override fun toString(): String =
        "${this::class.java.simpleName}@${Integer.toHexString(System.identityHashCode(this))}"

    public companion object {
        /**
         * The transform of Key accepts any BaseDispatcher, so get(Key) on a dispatcher returns
         * that dispatcher itself.
         */
        @JvmField
        public val Key: KeyWrapper = KeyWrapper(InterceptorKey,
            { it as? BaseDispatcher })
    }

}
