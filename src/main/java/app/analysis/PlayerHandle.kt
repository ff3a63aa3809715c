/*
 * Wraps a weakly held player object together with reflectively found methods, and exposes
 * duration, speed, position, playing state and seeking. Each call first resolves the weak
 * reference. Once the player is collected, the getters return null, 1.0 or false, and seekTo
 * returns false. Missing methods and reflection errors give the same defaults instead of throwing,
 * and label appears only in the seek warning.
 */
package app.analysis

import app.analysis.SkipController.logWarn
import java.lang.ref.WeakReference
import java.lang.reflect.Method

data class PlayerHandle(
        val instanceRef: WeakReference<Any?>,
        private val seekMethod: Method?,
        private val positionMethod: Method?,
        private val durationMethod: Method?,
        private val isPlayingMethod: Method?,
        private val stateMethod: Method?,
        private val speedMethod: Method?,
        val label: String,
) {

    fun getDuration(): Long? {
        val instance = instanceRef.get() ?: return null
        val method = durationMethod ?: return null
        return runCatching {
                    val result = method.invoke(instance)
                    (result as? Number)?.toLong()
                }
                .getOrNull()
    }

    fun getSpeed(): Double {
        val instance = instanceRef.get() ?: return 1.0
        val method = speedMethod ?: return 1.0
        return runCatching {
                    // A speed method taking one argument is called with false, and any other arity
                    // yields null and so 1.0. Values outside (0.1, 5.0] are also replaced by 1.0;
                    // for example, 0.05 and 8.0 both become 1.0.
                    val argCount = method.parameterTypes.size
                    val result =
                            when (argCount) {
                                0 -> method.invoke(instance)
                                1 -> method.invoke(instance, false)
                                else -> null
                            }
                    val speed = (result as? Number)?.toDouble()
                    if (speed != null && speed > 0.1 && speed <= 5.0) speed else 1.0
                }
                .getOrDefault(1.0)
    }

    fun getPosition(): Long? {
        val instance = instanceRef.get() ?: return null
        val method = positionMethod ?: return null
        return runCatching {
                    val result = method.invoke(instance)
                    (result as? Number)?.toLong()
                }
                .getOrNull()
    }

    fun isPlaying(): Boolean {
        val instance = instanceRef.get() ?: return false
        // The dedicated boolean method wins. The numeric state method is consulted only when that
        // method is absent.
        if (isPlayingMethod != null) {
            return runCatching { isPlayingMethod?.invoke(instance) == true }
                    .getOrDefault(false)
        }
        val m = stateMethod ?: return false
        return runCatching {
                    val state = m.invoke(instance)
                    val code = (state as?Number)?.toInt()
                    code == 4 || code == 100
                }
                .getOrDefault(false)
    }

    fun seekTo(seconds: Long): Boolean {
        val instance = instanceRef.get() ?: return false
        val method = seekMethod ?: return false
        // Negative targets are clamped to zero; for example, -3 becomes 0.
        val safeSeconds = if (seconds < 0L) 0L else seconds
        val result =
                runCatching {
                    // The first parameter's type decides between passing an int or a long. A
                    // method with no parameters throws here, which is logged and reported as
                    // false.
                    val firstArgType = method.parameterTypes[0]
                    val firstArg: Any =
                            if (firstArgType == Int::class.javaPrimitiveType) {
                                safeSeconds.toInt()
                            } else {
                                safeSeconds
                            }
                    // Extra parameters are filled with false. Arities above three return false
                    // directly from seekTo, skipping the warning.
                    when (method.parameterTypes.size) {
                        1 -> method.invoke(instance, firstArg)
                        2 -> method.invoke(instance, firstArg, false)
                        3 -> method.invoke(instance, firstArg, false, false)
                        else -> return false
                    }
                    true
                }
        if (result.isFailure) {
            logWarn("seekTo failed on $label: ${result.exceptionOrNull()?.message}")
        }
        return result.isSuccess
    }
}
