package io.github.selsalin.sponsorskipper

/** Answers false until the framework, loading into the module's own process, replaces both. */
object ModuleStatus {
    @JvmStatic
    fun isModuleActive(): Boolean = false

    @JvmStatic
    fun getXposedBridgeVersion(): Int = 0
}
