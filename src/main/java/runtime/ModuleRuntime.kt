package runtime

/** Where the framework loaded the module from; set in initZygote. */
object ModuleRuntime {
    @Volatile
    var modulePath: String? = null
}
