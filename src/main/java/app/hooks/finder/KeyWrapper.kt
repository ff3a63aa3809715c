/*
 * Wraps a context key with a filter. Nested wrappers collapse, so unwrapped holds the innermost
 * non-wrapper key.
 */
package app.hooks.finder

import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key as ContextKey

/**
 * Key that finds an element stored under [baseKey] only when [transform] accepts it.
 */
class KeyWrapper(
    baseKey: ContextKey<*>,
    val transform: (Element) -> Element?
) : ContextKey<Element> {
    val unwrapped: ContextKey<*> = if (baseKey is KeyWrapper) baseKey.unwrapped else baseKey
}
