package app.scan

import org.luckypray.dexkit.result.ClassData

/** Orders found classes by name, so the cached signature list is the same on every scan. */
class ClassDataComparator : Comparator<ClassData> {
    override fun compare(a: ClassData, b: ClassData): Int = a.name.compareTo(b.name)
}
