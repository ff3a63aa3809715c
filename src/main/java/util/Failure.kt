package util

import java.io.Serializable

data class Failure(val exception: Throwable) : Serializable {
    override fun toString(): String = "Failure($exception)"
}
