package util

import java.io.Serializable

// Wraps either a plain success value or a Failure.
@JvmInline
value class Result<out T>(val value: Any?) : Serializable {
    override fun toString(): String = describe(value)

    companion object {
        fun exceptionOrNull(o: Any?): Throwable? = (o as? Failure)?.exception

        fun describe(o: Any?): String {
            val failure = o as? Failure
            if (failure != null) {
                return failure.toString()
            }
            return "Success($o)"
        }
    }
}
