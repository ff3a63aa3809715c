package app.audio

import android.content.Context
import android.os.Build
import java.io.File
import java.util.zip.ZipFile

/** Loads native libraries from the module APK, which the host's own loader can't see. */
object NativeLibraryLoader {
    private val loaded = HashSet<String>()

    /** The module APK (where the framework loaded it from) and the host's APK. */
    fun collectApkPaths(context: Context): List<String> =
        listOfNotNull(runtime.ModuleRuntime.modulePath, context.applicationInfo?.sourceDir).distinct()

    /** Copies lib/<abi>/lib<name>.so out of an APK into a private folder and loads it, once. */
    @Synchronized
    fun loadLibrary(context: Context, name: String): Boolean {
        if (name in loaded) return true
        val fileName = "lib$name.so"
        val dir = File(context.filesDir, "ssx_native").apply { mkdirs() }
        for (apk in collectApkPaths(context)) {
            for (abi in Build.SUPPORTED_ABIS) {
                val ok = runCatching {
                    ZipFile(apk).use { zip ->
                        val entry = zip.getEntry("lib/$abi/$fileName") ?: return@runCatching false
                        val target = File(dir, "$abi-$fileName")
                        if (target.length() != entry.size) {
                            zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                        }
                        System.load(target.absolutePath)
                        true
                    }
                }.getOrDefault(false)
                if (ok) {
                    loaded += name
                    return true
                }
            }
        }
        return false
    }
}
