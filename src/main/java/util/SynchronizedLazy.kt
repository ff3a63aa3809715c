package util

import java.io.Serializable
import kotlin.Lazy as LazyValue

internal class SynchronizedLazy<T>(initializer: () -> T) : LazyValue<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Volatile
    private var cachedValue: Any? = UninitializedValue

    private val lock: Any = this

    @Suppress("UNCHECKED_CAST")
    override val value: T
        get() {
            val current = cachedValue
            if (current !== UninitializedValue) {
                return current as T
            }
            // Check again under the lock so the initializer runs only once.
            return synchronized(lock) {
                val second = cachedValue
                if (second !== UninitializedValue) {
                    second as T
                } else {
                    val newValue = initializer!!.invoke()
                    cachedValue = newValue
                    initializer = null
                    newValue
                }
            }
        }

    override fun isInitialized(): Boolean = cachedValue !== UninitializedValue

    override fun toString(): String {
        return if (cachedValue !== UninitializedValue) {
            value.toString()
        } else {
            "Lazy value not initialized yet."
        }
    }
}
