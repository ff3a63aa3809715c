/*
 * Holds one of three actions, chosen by key: set a ClassMatcher's superclass, wrap that in a
 * FindClass matcher, or print a collection element.
 */
package app.scan

import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.matchers.ClassMatcher

class DexQuery(val key: Int, val argument: Any?) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? = when (key) {
        0 -> {
            (arg as ClassMatcher).superClass = argument as String
            Unit
        }
        1 -> {
            (arg as FindClass).matcher { DexQuery(0, argument as String).invoke(this) }
            Unit
        }
        else -> if (arg === (argument as Collection<*>)) "(this Collection)" else arg.toString()
    }
}
